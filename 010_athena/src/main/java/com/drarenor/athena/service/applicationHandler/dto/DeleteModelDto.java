package com.drarenor.athena.service.applicationHandler.dto;

/**
 * Sent as JSON to the deploy service; athena reads none of its fields.
 */
public class DeleteModelDto {
}
