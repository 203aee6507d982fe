package com.drarenor.athena.dao.mysqldao;

import lombok.Data;

@Data
public class ApplicationDao {

}
