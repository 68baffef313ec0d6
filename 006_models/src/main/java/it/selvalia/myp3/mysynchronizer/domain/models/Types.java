/*
 * Two message kinds: a status update or a deadline.
 */
package it.selvalia.myp3.mysynchronizer.domain.models;

public enum Types {
	STATUS_UPDATE,
	DEADLINE;
}
