package nt.dal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;

import nt.dal.data.DALBlock;

/**
 * Un analizador léxico para correr pequeños lenguajes para programar.
 */
public final class DAL {
    
    /**
     * Prevenir que se instancie o extienda la clase.
     */
    private DAL() {
        super();
    }
    
    /**
     * Permite correr un archivo fuente a partir de la cadena en vez de un archivo, 
     * almacenando las variables y funciones declaradas en el parámetro bloque.
     * 
     * @param sourceCode el código fuente a correr.
     * @param env el bloque donde se almacenarán las variables y funciones. Puede ser null.
     * @param routines el Routines que se usará para nombrar a las funciones.
     * @return el bloque de entorno
     * @throws DALParseException si ocurre un error al analizar el código fuente,
     *          como un error de sintaxis.
     * @throws IOException si ocurre un error I/O.
     */
    public static final DALBlock execute(String sourceCode, DALBlock env, Routines routines)
            throws DALParseException, IOException {
        if (env == null) {
            return execute(sourceCode, routines);
        }
        DALRuntime.run(routines, env, new DALReader(routines, sourceCode));
        return env;
    }
    
    /**
     * Permite correr un archivo fuente a partir de la cadena en vez de un archivo, 
     * creando un nuevo bloque de entorno con las variables y funciones declaradas.
     * 
     * @param sourceCode el código fuente a correr.
     * @param routines el Routines que se usará para nombrar a las funciones.
     * @return el bloque de entorno
     * @throws DALParseException si ocurre un error al analizar el código fuente,
     *          como un error de sintaxis.
     * @throws IOException si ocurre un error I/O.
     */
    public static final DALBlock execute(String sourceCode, Routines routines)
            throws DALParseException, IOException {
        // The source block is its own environment with no parent, so its map collects every
        // declaration and the caller gets it back after the run.
        DALBlock env = new SourceAsBlock(null, sourceCode);
        env.run(routines);
        return env;
    }
    
    /**
     * Permite correr un archivo fuente a partir de un tubo de entrada de bytes, 
     * almacenando las variables y funciones declaradas en el parámetro bloque.
     * 
     * @param in el tubo de entrada de bytes.
     * @param env el bloque donde se almacenarán las variables y funciones. Puede ser null.
     * @param routines el Routines que se usará para nombrar a las funciones.
     * @return el bloque de entorno
     * @throws DALParseException si ocurre un error al analizar el código fuente,
     *          como un error de sintaxis.
     * @throws IOException si ocurre un error I/O.
     */
    public static final DALBlock execute(InputStream in, DALBlock env, Routines routines)
            throws DALParseException, IOException {
        // The routines are captured twice, once by the reader for token naming at construction and
        // once passed to run. Both must be the same instance or tokens and execution would
        // disagree.
        if (env == null) {
            return execute(in, routines);
        }
        DALRuntime.run(routines, env, new DALReader(routines, in));
        return env;
    }
    
    /**
     * Permite correr un archivo fuente a partir de un tubo de entrada de bytes, 
     * creando un nuevo bloque de entorno con las variables y funciones declaradas.
     * 
     * @param in el tubo de entrada de bytes.
     * @param routines el Routines que se usará para nombrar a las funciones.
     * @return el bloque de entorno
     * @throws DALParseException si ocurre un error al analizar el código fuente,
     *          como un error de sintaxis.
     * @throws IOException si ocurre un error I/O.
     */
    public static final DALBlock execute(InputStream in, Routines routines)
            throws DALParseException, IOException {
        // With a null parent the returned block is the root environment holding everything the
        // stream declared.
        DALBlock env = new StreamSourceAsBlock(routines, null, in);
        env.run(routines);
        return env;
    }
    
    /**
     * Permite correr un archivo fuente, almacenando las variables y funciones declaradas
     * en el bloque de entorno.
     * 
     * @param file el archivo a correr.
     * @param env el bloque donde se almacenarán las variables y funciones. Puede ser null.
     * @param routines el Routines que se usará para nombrar a las funciones.
     * @return el bloque de entorno
     * @throws DALParseException si ocurre un error al analizar el código fuente,
     *          como un error de sintaxis.
     * @throws IOException si ocurre un error I/O.
     */
    public static final DALBlock execute(File file, DALBlock env, Routines routines)
            throws DALParseException, IOException {
        // The stream is closed when the run ends, whether it returns normally or throws, so the
        // file handle never outlives the call.
        try (
                FileInputStream fis = new FileInputStream(file);
        ) {
            return execute(fis, env, routines);
        }
    }
    
    /**
     * Permite correr un archivo fuente, creando una nueva bloque de entorno almacenando y 
     * ubicando todas las funciones declaradas en el.
     * 
     * @param file el archivo a correr.
     * @param routines el Routines que se usará para nombrar a las funciones.
     * @return el bloque de entorno
     * @throws DALParseException si ocurre un error al analizar el código fuente,
     *          como un error de sintaxis.
     * @throws IOException si ocurre un error I/O.
     */
    public static final DALBlock execute(File file, Routines routines)
            throws DALParseException, IOException {
        try (
                FileInputStream fis = new FileInputStream(file);
        ) {
            // Returning inside try-with-resources closes the file only after the whole source has
            // been read and executed.
            return execute(fis, routines);
        }
    }
    
    //--------- clases privadas ---------
    
    private static final class StreamSourceAsBlock extends DALBlock {

        private final DALReader reader;
        
        /**
         * Each block starts with its own empty map. Declarations never leak into the parent map,
         * only lookups can reach the parent.
         */
        private StreamSourceAsBlock(Routines routines, DALBlock env, InputStream in) {
            super(env, new HashMap<>());
            this.reader = new DALReader(routines, in);
        }

        /**
         * Same as the stream form, but the caller's Reader is wrapped as is, with no charset
         * decoding step.
         */
        private StreamSourceAsBlock(Routines routines, DALBlock env, Reader reader) {
            super(env, new HashMap<>());
            this.reader = new DALReader(routines, reader);
        }
        
        @Override
        public void run(Routines routines) throws DALParseException, IOException {
            // The block is marked as already run before execution starts, so a parse error still
            // leaves it flagged.
            runOnce = true;
            DALRuntime.run(routines, this, reader);
        }
    }
    
    /**
     * This keeps the source text so that getSourceCode can return it. It can run more than once,
     * and each run uses a fresh reader over the same string.
     */
    private static final class SourceAsBlock extends DALBlock {

        private final String sourceCode;
        
        private SourceAsBlock(DALBlock env, String sourceCode) {
            super(env, new HashMap<>());
            this.sourceCode = sourceCode;
        }
        
        @Override
        public final void run(Routines routines) throws DALParseException, IOException {
            runOnce = true;
            DALRuntime.run(routines, this, new DALReader(routines, sourceCode));
        }

        @Override
        public final String getSourceCode() {
            return sourceCode;
        }
    }
}
