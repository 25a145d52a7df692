/*
 * Inserts ".hd" before a trailing three-letter lowercase extension, so "toto.put" prints
 * "toto.hd.put".
 */
package net.valrofen;

public class Test {
  public static void main(String[] args) {
    String name = "toto.put";
    System.out.println(name.replaceAll("\\.([a-z]{3})$", ".hd.$1"));
  }
}
