/*
 * The kind tag returned by getType and tested by DALData's is* methods.
 */
package nt.dal.data;

public enum DALType {
	INTEGER, DECIMAL, BOOLEAN, STRING, REFERENCE, ARRAY, BLOCK, USERDATA;
}
