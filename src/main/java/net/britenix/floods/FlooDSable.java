package net.britenix.floods;

/**
 * Interface to mark Objects deserialized with FlooDS.<br/>
 * @see FlooDSHelper
 *
 */
public interface FlooDSable {

}
