package com.drarenor.athena.service.task.impl;

import com.drarenor.athena.mongodb.domain.task.Product;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.service.task.ProductService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The products (collection "product" of the primary database) monitor rules can watch.
 */
@Service
public class ProductServiceImpl implements ProductService {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Override
    public List<Product> findAllProducts() {
        // a modifiable list: callers append the application's own products
        return new ArrayList<>(mongoPrimaryRepositoryDecorator.findAll(Product.class));
    }
}
