package com.navercorp.pinpoint.common.replay;

public interface ReplayTaskReport {

    ReplayResultConstants.MsgType getMsgType();
}
