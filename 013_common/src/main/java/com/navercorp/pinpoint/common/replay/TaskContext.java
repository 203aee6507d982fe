package com.navercorp.pinpoint.common.replay;

import java.util.List;
import java.util.function.Function;

public interface TaskContext {

    Function<String, List<String>> getPathDataSupplier();

    void replayReport(ReplayTaskReport taskReport);
}
