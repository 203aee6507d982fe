package com.navercorp.pinpoint.yittrace.record.result;

/**
 * 类型
 * <ul>
 *    <li>META_ONLY_BASE_TREE: 仅使用JsonNode的方式读取meta数据，不对工具中的数据(arg,result,throwable)进行转化;</li>
 *    <li>META_ONLY_BASE_CAST: 仅对meta数据进行解析, meta中的api arg中的数据就行转化</li>
 *    <li>ALL_BASE_TREE: 有body对象在body类型时转成ObjectNode, meta数据使用的ObjectNode类型的数据, 不为arg/result进行对应数据的转化;</li>
 *    <li>ALL_BODY_BASE_CAST: body使用ObjectNode类型的数据,arg 和 result使用原行数据类型转化</li>
 *    <li>ALL_BASE_CAST: meta和body都使用具体类型转化;</li>
 * </ul>
 */
public enum ReadingLevel {
    /**
     * With either META_ONLY level the readers leave the body null, so getResult and getThrowable
     * return null.
     */
    META_ONLY_BASE_TREE,
    META_ONLY_BASE_CAST,
    ALL_BASE_TREE,
    ALL_BODY_BASE_CAST,
    ALL_BASE_CAST
    ;

}
