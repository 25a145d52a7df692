/*
 * Declares one operation that turns a text into its formatted form.
 */
package net.valrofen;

public interface Formatable
{
	String format(String txt);
}
