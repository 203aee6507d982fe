package com.navercorp.pinpoint.plugin.zookeeper;

import com.navercorp.pinpoint.bootstrap.interceptor.scope.ISDKRequest;
import com.navercorp.pinpoint.bootstrap.pair.NameIntValuePair;

import java.util.List;

public class ZookeeperRequest implements ISDKRequest {
    private List<String> addresses;

    public ZookeeperRequest(List<String> addresses) {
        this.addresses = addresses;
    }

    @Override
    public void setRequestHeader(String name, String value) {

    }

    @Override
    public boolean isValidRequest() {
        return true;
    }

    /**
     * Uses only the first host of the first list entry. For "zk1:2181,zk2:2181" it returns zk1 and
     * 2181. A chroot suffix ("zk1:2181/app") is dropped. An entry without a port, or with a
     * non-numeric port, throws. A null or empty list gives ("", 0).
     */
    @Override
    public NameIntValuePair<String> getHostAndPort() {
        if (addresses != null && addresses.size() > 0) {
            String[] info = addresses.get(0).split("/")[0].split(",");
            return new NameIntValuePair(info[0].split(":")[0], Integer.valueOf(info[0].split(":")[1]));
        }
        return new NameIntValuePair("", 0);
    }
}
