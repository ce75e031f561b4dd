/*
 * Holds either a product description or a sale record as a string-keyed map, depending on which
 * constructor runs. The other map stays null, so callers must use the getter that matches the
 * constructor they called.
 */
package com.pelteno.insider.f;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProductEvent {
    private Map<String, Object> product;
    private Map<String, Object> sale;

    /**
     * Fills only the product map, so getSale returns null for such an object. A null id, name,
     * currency or image URL throws at its put, and the keys after it are skipped silently.
     */
    public ProductEvent(String productId, String productName, double price, String currency, String imageUrl) {
        try {
            product = new ConcurrentHashMap<>();
            product.put("product_id", productId);
            product.put("product_name", productName);
            product.put("price", price);
            product.put("product_currency", currency);
            product.put("product_image_url", imageUrl);

        } catch (Exception ignored) {
        }
    }

    /**
     * Fills only the sale map, whose keys differ from the product map's. For example it uses
     * "name" and "currency" where the product map uses "product_name" and "product_currency"; the
     * same null rule applies.
     */
    public ProductEvent(String saleId, String productId, String name, String category, String subCategory, double price, String currency) {
        try {
            sale = new ConcurrentHashMap<>();
            sale.put("sale_id", saleId);
            sale.put("product_id", productId);
            sale.put("name", name);
            sale.put("category", category);
            sale.put("sub_category", subCategory);
            sale.put("price", price);
            sale.put("currency", currency);

        } catch (Exception ignored) {
        }
    }

    public Map<String, Object> getSale() {
        return sale;
    }

    public Map<String, Object> getProduct() {
        return product;
    }
}
