/*
 * Kind of change a message requests: create, update or delete.
 */
package it.selvalia.myp3.mysynchronizer.domain.models;

public enum Operations {
	CREATE,
	UPDATE,
	DELETE;
}
