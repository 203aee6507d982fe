/*
 * Answers HTTP requests by running registered CommandInvoker objects and returning their combined
 * output. The request path without its leading slash picks the command. The health command is
 * answered directly, either by recording a server IP as offline or by reporting readiness. The
 * offline command first unregisters from the "nacos" registry. Every other request, the offline
 * one included, runs each invoker in registration order against a CommandContext built from the
 * command and the map stored in the exchange's "parameters" attribute. exec runs the same invokers
 * without a request, using the command given to the constructor.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands.httpserver;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.online.StartupContext;
import com.navercorp.pinpoint.bootstrap.microservice.registry.SpringBootRegistry;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.sc.SpringCloudGracefulShutdown;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.commands.CommandInvoker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MicroServiceHandler implements HttpHandler {
    private String command;
    private String name;
    /**
     * Invokers run in insertion order; getCommandInvokers returns this live list, so changes made
     * through it affect later requests.
     */
    private List<CommandInvoker> commandInvokers = new ArrayList<CommandInvoker>();
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    public MicroServiceHandler(String command) {
        this.command = command;
    }
    /**
     * Each invoker gets a context holding only the configured command, with no parameters, and the
     * results are discarded.
     */
    public void  exec(){
        CommandContext commandContext = new CommandContext(command);
        for (CommandInvoker commandInvoker: commandInvokers){
            commandInvoker.invoke(commandContext);
        }
    }
    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CommandInvoker> getCommandInvokers() {
        return commandInvokers;
    }

    public void addCommandInvokers(CommandInvoker commandInvoker) {
        this.commandInvokers.add(commandInvoker);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String,Object>    params =
                (Map<String,Object>)exchange.getAttribute("parameters");
        // A request to "/health" yields "health"; this value, not the command field, selects the
        // branch below and fills the context.
        String command = exchange.getRequestURI().getPath().substring(1);
        //for health command
        if(MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_HEALTH.equals(command)) {
            //for gracefully down: health?action=offline&serverIp={serverIp}
            if(params != null && "offline".equals( params.get("action"))){
                String serverIp = (String) params.get("serverIp");
                // A missing or empty serverIp records nothing, yet the request is still answered
                // with success.
                if(serverIp != null && serverIp.length() > 0) {
                    // putIfAbsent keeps the first timestamp, so repeating the offline call for the
                    // same IP does not refresh it.
                    SpringCloudGracefulShutdown.offlineServerIp.putIfAbsent(serverIp, System.currentTimeMillis());
                    LOGGER.warn("action:offline; serverIp:" + serverIp + "size: " + SpringCloudGracefulShutdown.offlineServerIp.size());
                }
                successRes(exchange, "[SC] offline serverIp " + serverIp + "success");
                return;
            }
            // Not ready gives a 500 with "not ready"; otherwise a 200 with "ok".
            if(!StartupContext.readiness()){
                errorRes(exchange, "not ready");
                return;
            }
            successRes(exchange, "ok");
            return;
        }

        if(MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_OFFLINE.equals( command)){
            // Unregistering happens before the invokers run, and the invokers still run afterwards
            // for this command.
            SpringBootRegistry.unRegistry("nacos");
        }
        CommandContext commandContext = new CommandContext(command,params);
        StringBuilder stringBuilder = new StringBuilder();
        for (CommandInvoker commandInvoker : commandInvokers){
            String result = commandInvoker.invoke(commandContext);
            // Invokers with skipShowRes still run but add no line; each shown line is name,
            // command and result separated by tabs.
            if(!commandInvoker.skipShowRes()) {
                stringBuilder.append(commandInvoker.getName())
                        .append("\t")
                        .append(commandContext.getCommandName())
                        .append("\t")
                        .append(result)
                        .append("\n");
            }
        }
        String message = stringBuilder.toString();
        // An empty message occurs when there are no invokers or all are skipped, and it is then
        // answered with a 500.
        if (message.length() != 0) {
            successRes(exchange, message);
        } else {
            errorRes(exchange, message);
        }
    }
    private void errorRes(HttpExchange exchange, String message)throws IOException{
        // An empty message is replaced by "did not do anything"; the byte length sent matches the
        // body, so the declared length is exact.
        byte[] body = (message.length() != 0 ? message : "did not do anything").getBytes();
        exchange.sendResponseHeaders(500, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.flush();
        out.close();
        exchange.close();
    }
    private void successRes(HttpExchange exchange, String message)throws IOException{
        byte[] body = message.getBytes();
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.flush();
        out.close();
        exchange.close();
    }

}
