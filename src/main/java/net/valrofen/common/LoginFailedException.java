/*
 * Login failure raised as a FloodsException, always carrying the fixed message "Unable to login".
 */
package net.valrofen.common;

import net.britenix.floods.FloodsException;

public class LoginFailedException extends FloodsException {

    private static final long serialVersionUID = 2573223147902210365L;

    private static final String MSG = "Unable to login";

    public LoginFailedException(){
        super(MSG);
    }
}
