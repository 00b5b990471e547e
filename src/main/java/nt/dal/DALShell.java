package nt.dal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import nt.dal.data.DALBlock;
import nt.dal.data.DALData;

/**
 * Permite el uso de DAL como un programa de consola.
 */
public final class DALShell {

    private final Routines routines;
    private final ShellBlock env;
    private final HashMap<DALData, DALData> data;
    
    /**
     * Inicializar el programa de consola creando un nuevo {@link Routines esp&#0237;ritu de par&#0225;metros} 
     * y un {@link DALBlock bloque de entorno}.
     * 
     * @param parent el bloque de entorno padre.
     */
    public DALShell(DALBlock parent) {
        // The shell environment stores into the map held here, so the set and get methods see
        // script declarations directly.
        this(new Routines(), parent);
    }
    
    /**
     * Inicializar el programa de consola creando un nuevo {@link Routines esp&#0237;ritu de par&#0225;metros} 
     * y un bloque de entorno.
     */
    public DALShell() {
        this(new Routines(), null);
    }
    
    /**
     * Inicializar el programa de consola creando un nuevo {@link DALBlock bloque de entorno}.
     * @param routines el {@link Routines esp&#0237;ritu de par&#0225;metros}.
     */
    public DALShell(Routines routines) {
        this(routines, null);
    }

    /**
     * Inicializar el programa de consola como un programa de consola.
     * 
     * @param routines el {@link Routines esp&#0237;ritu de par&#0225;metros}.
     * @param parent el bloque de entorno padre.
     */
    public DALShell(Routines routines, DALBlock parent) {
        if (routines == null) {
            throw new NullPointerException();
        }
        this.routines = routines;
        // The data map is shared with the block, so values set through this shell are visible to
        // scripts and the reverse.
        env = new ShellBlock(parent, data = new HashMap<>());
    }
    
    /**
     * Set an environment value.
     * 
     * @param name the key as string.
     * @param value the value.
     */
    public final void setEnvironmentValue(String name, DALData value) {
        // A String key is wrapped with DALData.valueOf, so it matches the string keys the scripts
        // use.
        data.put(DALData.valueOf(name), value);
    }
    
    /**
     * Set an environment value.
     * 
     * @param key the key.
     * @param value the value.
     */
    public final void setEnvironmentValue(DALData key, DALData value) {
        // A null key or value is passed straight to HashMap, which accepts both.
        data.put(key, value);
    }
    
    /**
     * Get an environment value as string.
     * @param name the key as string.
     * @return the value.
     */
    public final DALData getEnvironmentValue(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        return data.get(DALData.valueOf(name));
    }
    
    /**
     * Get an environment value.
     * @param key the key.
     * @return the value.
     */
    public final DALData getEnvironmentValue(DALData key) {
        if (key == null) {
            throw new NullPointerException();
        }
        return data.get(key);
    }
    
    /**
     * Checks whether an environment key exists.
     * 
     * @param name the key as string.
     * @return true if the key exists.
     */
    public final boolean containsEnvironmentValue(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        return data.containsKey(DALData.valueOf(name));
    }
    
    /**
     * Checks whether an environment key exists.
     * 
     * @param key the key.
     * @return true if the key exists.
     */
    public final boolean containsEnvironmentValue(DALData key) {
        if (key == null) {
            throw new NullPointerException();
        }
        return data.containsKey(key);
    }
    
    /**
     * Devolver el {@link Routines esp&#0237;ritu de par&#0225;metros}.
     * 
     * @return el {@link Routines esp&#0237;ritu de par&#0225;metros}.
     */
    public final Routines getRoutines() {
        return routines;
    }
    
    /**
     * Evaluar el fragmento de c&#0243;digo fuente e ignorar cualquier resultado.
     * @param code el fragmento de c&#0243;digo fuente.
     * @throws DALParseException si ocurre un error al analizar el c&#0243;digo fuente,
     *          como un error de sintaxis.
     */
    public final void eval(String code) throws DALParseException {
        try {
            // A String reader cannot really fail with an IOException, so it is rethrown unchecked
            // to keep eval free of checked exceptions.
            env.run(routines, code);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Leer el archivo completo desde el {@link InputStream flujo de bytes}
     * y correrlo.
     * 
     * @param in el flujo de bytes.
     * @throws DALParseException si ocurre un error al analizar el c&#0243;digo fuente,
     *          como un error de sintaxis.
     * @throws IOException si ocurre un error IO al leer el archivo.
     */
    public final void execute(InputStream in) throws DALParseException, IOException {
        // The stream is not closed here. Ownership stays with the caller.
        env.run(routines, in);
    }
    
    /**
     * Leer el archivo completo y correrlo.
     * 
     * @param file el archivo.
     * @throws DALParseException si ocurre un error al analizar el c&#0243;digo fuente,
     *          como un error de sintaxis.
     * @throws IOException si ocurre un error IO al leer el archivo.
     */
    public final void execute(File file) throws DALParseException, IOException {
        try (
                FileInputStream fis = new FileInputStream(file);
        ) {
            // Every run shares env, so declarations persist across eval and execute calls.
            env.run(routines, fis);
        }
    }
    
    // --------- clases privadas ---------
    
    private static final class ShellBlock extends DALBlock {

        private ShellBlock(DALBlock parent, HashMap<DALData, DALData> data) {
            super(parent, data);
        }

        private void run(Routines routines, 
                String sourceCode) throws DALParseException, IOException {
            runOnce = true;
            DALRuntime.run(routines, this, new DALReader(routines, sourceCode));
        }

        private void run(Routines routines, InputStream code) throws DALParseException, IOException {
            runOnce = true;
            DALRuntime.run(routines, this, new DALReader(routines, code));
        }
        
        @Override
        public final void run(Routines routines) throws DALParseException, IOException {
            // A shell block has no stored source to rerun, so it can only run through the
            // overloads that take code.
            throw new IllegalStateException();
        }

        @Override
        public final String getSourceCode() {
            // The source is always empty because the shell's code comes from each call, not from
            // the block.
            return "";
        }
    }
}
