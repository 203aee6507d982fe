package com.drarenor.athena.mongodb.domain.workBench;

import java.util.List;

import lombok.Data;

@Data
public class PortalContentCarousel {
    /**
     * 是否轮播 0 否 1 是
     */
    private Integer rotatBroad;
    /**
     * 轮播间隔 毫秒
     */
    private Integer intervalTime;
    /**
     * 图片组
     */
    private List<PortalContentCarouselImage> imageList;
    /**
     * 高度调节方式 0default 1custom
     */
    private Integer heightModel;
    /**
     * 高度
     */
    private Integer height;
    /**
     * 宽度
     */
    private Integer width;
    /**
     * 背景填充色
     */
    private String backgroundColor;
    /**
     * 间距  (0无间距，1:1px间距，2:2px间距)
     */
    private Integer paddingFlag;
}
