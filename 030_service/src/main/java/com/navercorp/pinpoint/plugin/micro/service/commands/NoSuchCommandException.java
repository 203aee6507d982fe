/*
 * Checked exception whose message is the given text prefixed with "NoSuchCommandException:".
 */
package com.navercorp.pinpoint.plugin.micro.service.commands;

public class NoSuchCommandException extends Exception{
    public NoSuchCommandException(String msg){
        super("NoSuchCommandException:" + msg);
    }
}
