/*
 * Keeps a per-process file that records the local HTTP server's port, in a directory under the
 * user's home, with the JVM's pid as the file name. writePortFile creates or overwrites it,
 * startPortFileRenewal refreshes its modification time every 3 seconds, and deletePortFile removes
 * it. deletePhantomFiles removes files in that directory that are older than the configured
 * renewal time or whose name is not the pid of a local JVM, which it finds through jvmstat. IO
 * failures are logged or swallowed, never thrown to callers.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands.httpserver;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PortSupport
{
    private static final String     PORT_PATH = System.getProperty( "user.home" ) + "/.oneagent/temp/agent_port";
    private static final PLogger LOGGER          = PLoggerFactory.getLogger(PortSupport.class);

    /**
     * One scheduler thread serves all renewal tasks; each call to startPortFileRenewal schedules
     * one more task.
     */
    private static ScheduledExecutorService renewalPool = new ScheduledThreadPoolExecutor(1,
            new PinpointThreadFactory("micro-service-port-support-renewal",true));

    public static void writePortFile( String port )
    {
        String path = PORT_PATH + "/" + getPid();
        File file = new File(path);
        File fileParent = file.getParentFile();
        // A plain file sitting at the directory's path is removed so that mkdirs can create the
        // directory.
        if (fileParent.isFile()) {
            fileParent.delete();
        }
        if (!fileParent.exists()) {
            fileParent.mkdirs();
        }
        if ( !file.exists() ) {
            try {
                file.createNewFile();
            }catch (IOException e){
                LOGGER.error("writePortFile path:" + path + " error:" + e.getMessage() );
            }
        }
        BufferedWriter out = null;
        try
        {
            // Append is false, so the file holds only the latest port text, for example "12345".
            out = new BufferedWriter( new FileWriter(file,false));
            out.write( port );
        }
        catch ( IOException e )
        {
            LOGGER.error("writePortFile path:" + path + " error:" + e.getMessage() );
        }

        // Closing sits outside the write try, so the writer is still closed when the write itself
        // failed.
        if ( out != null )
        {
            try
            {
                out.close();
            }
            catch ( IOException e )
            {
                LOGGER.error("writePortFile close out error:" + e.getMessage() );
            }
        }
    }

    public static void deletePortFile() {
        File file = new File( PORT_PATH + "/" + getPid() );
        File fileParent = file.getParentFile();
        if( ! fileParent.exists()) {
            return ;
        }
        if (! file.exists()) {
            return;
        }
        file.delete();
    }
    private static String getPid(){
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // On common JVMs the name has the form pid@host, so "4321@myhost" gives "4321".
        String pid  = name.split("@")[0];
        return  pid;
    }

    public static void startPortFileRenewal(){
        renewalPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                String path = PORT_PATH + "/" + getPid();
                File file = new File(path);
                // A missing file is not recreated; renewal only refreshes an existing one, first 3
                // seconds after scheduling.
                if ( !file.exists() ) {
                    return;
                }
                file.setLastModified(System.currentTimeMillis());
            }
        }, 3, 3, TimeUnit.SECONDS);
    }

    public static void deletePhantomFiles() {
        File parent = new File(PORT_PATH);
        if (!parent.isDirectory()){
            return ;
        }
        try {
            File[] files = parent.listFiles();
            for(File file : files) {
                // With a renewal time of 10000 ms, a file last touched 12 seconds ago is deleted,
                // while one refreshed every 3 seconds stays.
                if(file.lastModified() + MicroServiceConfig.getPortFileRenewalTime() < System.currentTimeMillis()){
                    file.delete();
                }
            }
            Set<Integer> vmlist = getPidSet();
            // Without the pid set, only the age-based pass applies.
            if(vmlist == null){
                return;
            }
            // This pass walks the same array, including files already deleted above, where delete
            // simply returns false.
            for(File file : files){
                // A non-numeric file name makes Integer.valueOf throw, and the catch below ends
                // the whole sweep at that file.
                if (!vmlist.contains(Integer.valueOf( file.getName().trim()))){
                    file.delete();
                }
            }
        } catch (Throwable ignored) {

        }
    }
    private static Set<Integer> getPidSet(){
        // MonitoredHost is reached by reflection through this class loader; activeVms gives the
        // pids of local JVMs, copied into a new set, or null on any exception.
        ClassLoader classLoader = MicroServiceUtil.pingpointClassLoader.get();
        Class monitoredHostClz = ClassLoadUtils.loadClass(classLoader,"sun.jvmstat.monitor.MonitoredHost");
        try {
            Object local = ClassLoadUtils.invokeMethod(ClassLoadUtils.getMethod(
                    monitoredHostClz, "getMonitoredHost", String.class), null, "localhost");
            Set<Integer>   vmlist = new HashSet<Integer>((Set<Integer>)ClassLoadUtils.invokeMethod(
                    ClassLoadUtils.getMethod(monitoredHostClz, "activeVms"), local));
            return vmlist;
        }catch (Exception e){
            LOGGER.error( "getPidSet error:" + e.getMessage() );
        }
        return null;
    }
}
