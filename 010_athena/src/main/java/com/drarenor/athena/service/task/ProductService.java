/*
 * Declares a single read: every Product, through findAllProducts.
 */
package com.drarenor.athena.service.task;

import com.drarenor.athena.mongodb.domain.task.Product;

import java.util.List;

public interface ProductService {

    List<Product> findAllProducts();
}
