/*
 * Lombok request object carrying a list of application strings as its only parameter.
 */
package com.drarenor.athena.agiledata.dto;

import java.util.List;

import lombok.Data;

@Data
public class DealHistoryDataRequest {
	/**
	 * 請求參數
	 */
	List<String> applicationList;

}
