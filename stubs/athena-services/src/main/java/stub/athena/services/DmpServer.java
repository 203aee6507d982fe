package stub.athena.services;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the data platform (DMP) data sources of 010_athena: POST .../datasources/create
 * stores one (an id is given), POST .../datasources/list-paging pages them by the request's
 * pageNum/pageSize as {"code":0,"data":{"total":n,"totalList":[...]}}.
 */
public class DmpServer extends JsonServer {
    private static final String BASE = "/dolphinscheduler/external/datasources";

    private final List<JSONObject> dataSources = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong();

    @Override
    protected void routes() {
        route(BASE + "/create", ex -> {
            JSONObject dataSource = body(ex);
            dataSource.put("id", ids.incrementAndGet());
            dataSources.add(dataSource);
            send(ex, 200, obj("code", 0, "data", dataSource));
        });
        route(BASE + "/list-paging", ex -> {
            JSONObject req = body(ex);
            int pageSize = req.getIntValue("pageSize") > 0 ? req.getIntValue("pageSize") : 10;
            int from = Math.min((Math.max(req.getIntValue("pageNum"), 1) - 1) * pageSize, dataSources.size());
            List<JSONObject> page = dataSources.subList(from, Math.min(from + pageSize, dataSources.size()));
            send(ex, 200, obj("code", 0, "data", obj("total", dataSources.size(), "totalList", page)));
        });
    }
}
