package com.navercorp.pinpoint.yittrace.task.control.zk.modle;

/**
 * A replay command as written to an agent's command node: its id and its text
 * ("NAME,args...").
 */
public class Command {

    private long id;
    private String command;

    public Command() {
    }

    public Command(long id, String command) {
        this.id = id;
        this.command = command;
    }

    public long getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }
}
