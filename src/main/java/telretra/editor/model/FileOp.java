/*
 * Names three file operations: create, rename and delete.
 */
package telretra.editor.model;

public enum FileOp { CREATE, RENAME, DELETE }
