/*
 * Supplies the string list stored under a name. `apply` fetches the raw bytes for that name from
 * the ZookeeperController and decodes them with the same filter-list decoder used for replay
 * filter nodes.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.supplier;

import com.navercorp.pinpoint.yittrace.supplier.PathDataSupplier;
import com.navercorp.pinpoint.yittrace.task.control.zk.ZookeeperController;
import com.navercorp.pinpoint.yittrace.task.control.zk.replay.ReplayZookeeperSerializer;

import java.util.List;
import java.util.Objects;

public class ZookeeperPathDataSupplier implements PathDataSupplier {

    private final ZookeeperController zookeeperController;

    public ZookeeperPathDataSupplier(ZookeeperController zookeeperController) {
        this.zookeeperController = Objects.requireNonNull(zookeeperController, "zookeeperController must no be null");
    }

    @Override
    public List<String> apply(String fileName) {
        // The name is passed to the controller unchanged; how it maps to a node is decided there.
        byte[] data = zookeeperController.getData(fileName);
        return ReplayZookeeperSerializer.readFilterList(data);
    }
}
