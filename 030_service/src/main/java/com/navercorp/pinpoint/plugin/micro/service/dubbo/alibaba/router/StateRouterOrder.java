package com.navercorp.pinpoint.plugin.micro.service.dubbo.alibaba.router;

/**
 * Order of the state routers in a chain.
 */
public enum StateRouterOrder {
    STATE_ROUTER_OUTLIER(100);

    private final int num;

    StateRouterOrder(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }
}
