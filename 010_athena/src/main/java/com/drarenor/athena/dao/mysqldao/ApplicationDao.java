package com.drarenor.athena.dao.mysqldao;

import org.springframework.stereotype.Repository;

/**
 * Injected by ApplicationCustomConfigServiceImpl, which calls nothing of it.
 */
@Repository
public class ApplicationDao {

}
