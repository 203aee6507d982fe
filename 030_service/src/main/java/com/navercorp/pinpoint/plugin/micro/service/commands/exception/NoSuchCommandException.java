/*
 * Checked exception for an unknown command; its message is prefixed with
 * "NoSuchCommandException:".
 */
package com.navercorp.pinpoint.plugin.micro.service.commands.exception;

public class NoSuchCommandException extends  Exception{
    public NoSuchCommandException(String msg) {
        super("NoSuchCommandException:" + msg);
    }

}
