/*
 * Byte codes for actor kinds; ACTOR_PLAYER and EMPTY share the value 0.
 */
package net.ce.common;

public interface TYPES {
    byte ACTOR_PLAYER = 0;
    byte ACTOR_SELF = 1;
    byte ACTOR_MOB = 2;
    byte EMPTY = 0;

}
