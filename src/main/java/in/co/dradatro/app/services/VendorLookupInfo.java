/*
 * Holds in-memory lookup tables for a product catalog, keyed several ways: products by basket id,
 * category id and vendor; products grouped by basket name; category names by id; vendors by
 * category id; and validators by product id. Callers fill the tables through the create and add
 * methods and then query them. getProductsForVendor turns a category name into an id through the
 * category table, so createCategoryHashMap must run before it can find anything. The two clear
 * methods reset only the basket-name grouping and the validators, leaving the other tables
 * untouched.
 */
package in.co.dradatro.app.services;

import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.ProductCategory;
import in.co.dradatro.app.models.ProductTwo;
import in.co.dradatro.app.models.Validators;
import in.co.dradatro.app.models.VendorTwo;
import in.co.dradatro.app.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class VendorLookupInfo {
    private static final String LOG_TAG = VendorLookupInfo.class.getSimpleName();

    private static final List<Integer> BANKING_PRODUCT_IDS = new ArrayList<Integer>() {{
        add(1152);
        add(1376);
    }};

    private static final List<Integer> BANKING_VENDOR_IDS = new ArrayList<Integer>() {{
        add(273);
        add(289);
    }};

    final List<Basket> baskets;
    /**
     * Three-level index from basket id to product category id to vendor to that vendor's products.
     * Only addProduct fills it. Vendor keys are matched through VendorTwo's equals and hashCode.
     */
    Map<Integer, Map<Integer, Map<VendorTwo, List<ProductTwo>>>> productsByBasketId;
    private final Set<String> bankingProductNames;
    private List<VendorTwo> vendors;
    private Map<Integer, List<VendorTwo>> vendorsByCategoryId;
    private HashMap<Integer, String> categories;
    private HashMap<Integer, List<Validators>> validators;
    /**
     * Maps a basket name to the baskets carrying that name, each with its products, so several
     * Basket objects sharing one name can sit under a single key.
     */
    private Map<String, Map<Basket, List<ProductTwo>>> productsByBasketName;

    public VendorLookupInfo(List<Basket> baskets) {
        this.baskets = baskets;
        productsByBasketId = new HashMap<>();
        bankingProductNames = new HashSet<>();
        vendorsByCategoryId = new HashMap<>();
        categories = new HashMap<Integer, String>();
        validators = new HashMap<Integer, List<Validators>>();
        productsByBasketName = new HashMap<String, Map<Basket, List<ProductTwo>>>();
    }

    public void createCategoryHashMap(List<ProductCategory> categoriesList) {
        for (ProductCategory productCategory : categoriesList) {
            LogUtil.d(LOG_TAG, "adding category " + productCategory.name + "with category id: " + productCategory.id);
            categories.put(productCategory.id, productCategory.name);
        }
    }

    public void addVendorWithCategory (int id, List<VendorTwo> vendorTwos) {
        vendorsByCategoryId.put(id, vendorTwos);
    }

    public List<String> getBankingProductNames() {
        return new ArrayList<String>(bankingProductNames);
    }

    /**
     * True when no baskets were supplied or addProduct has not yet been called; products added
     * through addProductToBasket are not considered here.
     */
    public boolean isEmpty() {
        return baskets.isEmpty() || productsByBasketId.isEmpty();
    }

    /**
     * Gets or creates each level of productsByBasketId in turn, then puts every level back.
     * Putting back existing maps is harmless because they are the same objects. A product already
     * in the vendor's list (by equals) is not added twice.
     */
    public void addProduct(ProductTwo product, Basket basket, VendorTwo vendor) {
        Map<Integer, Map<VendorTwo, List<ProductTwo>>> data = new HashMap<Integer, Map<VendorTwo, List<ProductTwo>>>();
        if (productsByBasketId.containsKey(basket.id)) {
            data = productsByBasketId.get(basket.id);
        }
        Map<VendorTwo, List<ProductTwo>> vendorProducts = new HashMap<VendorTwo, List<ProductTwo>>();
        if (data.containsKey(product.productCategoryId)) {
            vendorProducts = data.get(product.productCategoryId);
        }
        List<ProductTwo> productList = new ArrayList<ProductTwo>();
        if (vendorProducts.containsKey(vendor)) {
            productList = vendorProducts.get(vendor);
        }
        if(!productList.contains(product)) {
            productList.add(product);
        }
        vendorProducts.put(vendor, productList);
        data.put(product.productCategoryId, vendorProducts);
        productsByBasketId.put(basket.id, data);
    }

    /**
     * Three paths: an unknown name creates the name entry and the basket entry; a known name with
     * a new basket adds a basket entry; a known name and basket appends to the existing list. Only
     * the last path checks for duplicates, which is enough because the first two always start from
     * a new list.
     */
    public void addProductToBasket (Basket basket, ProductTwo productTwo) {
        Map<Basket, List<ProductTwo>> basketData = new HashMap<Basket, List<ProductTwo>>();
        List<ProductTwo> products = new ArrayList<ProductTwo>();
        if(productsByBasketName.containsKey(basket.name)) {
            basketData = productsByBasketName.get(basket.name);
            if (basketData.containsKey(basket)) {
                products = basketData.get(basket);
                if(!products.contains(productTwo)) {
                    products.add(productTwo);
                    LogUtil.d(LOG_TAG, "added product " + productTwo.name + " with product id" + productTwo.id + " to basket" + basket.name);
                }
            }
            else {
                products.add(productTwo);
                basketData.put(basket, products);
                LogUtil.d(LOG_TAG, "added product " + productTwo.name + " with product id" + productTwo.id + " to basket" + basket.name);
            }
        }
        else {
            products.add(productTwo);
            basketData.put(basket, products);
            productsByBasketName.put(basket.name, basketData);
            LogUtil.d(LOG_TAG, "added product " + productTwo.name + " with product id" + productTwo.id + " to basket" + basket.name);
        }
    }

    /**
     * Collects each distinct basket across all names. The order follows HashMap iteration, not
     * insertion order.
     */
    public List<Basket> getAllBaskets () {
        List<Basket> baskets = new ArrayList<Basket>();
        List<String> basketNames = new ArrayList<String>(productsByBasketName.keySet());
        for (String n : basketNames) {
            Map<Basket, List<ProductTwo>> basketData = productsByBasketName.get(n);
            List<Basket> tempBasket = new ArrayList<Basket>(basketData.keySet());
            for(Basket b : tempBasket) {
                if (!baskets.contains(b)) {
                    baskets.add(b);
                }
            }
        }

        return baskets;
    }

    /**
     * Returns null when no list was registered for that category id.
     */
    public List<VendorTwo> getVendorsForCategory(int id) {
        return vendorsByCategoryId.get(id);
    }

    /**
     * Any missing level in the chained lookup throws NullPointerException, which is caught here.
     * An unknown category name becomes -1, which normally misses too. Every miss returns the
     * immutable empty list.
     */
    public List<ProductTwo> getProductsForVendor(Basket filterBasket, VendorTwo vendor, String category) {
        List<ProductTwo> list;
        if (productsByBasketId.isEmpty()) {
            list = Collections.emptyList();
        } else {
            try {
                list = productsByBasketId.get(filterBasket.id).get(getCategoryIdByName((category))).get(vendor);
                if (list == null) {
                    list = Collections.emptyList();
                }
            } catch (NullPointerException e) {
                list = Collections.emptyList();
            }
        }

        return list;
    }

    /**
     * Names come out in ascending category id order. For example, ids {5, 2} give the name for 2
     * first and then the name for 5. An empty result is the immutable empty list, so callers
     * cannot add to it.
     */
    public List<String> getNewCategories() {
        List<String> categoryNames = new ArrayList<String>();
        SortedSet<Integer> keys = new TreeSet<Integer>(categories.keySet());
        for (Integer key : keys) {
            String name = categories.get(key);
            LogUtil.d(LOG_TAG, "getting category " + name);
            categoryNames.add(name);
        }

        if(categoryNames.isEmpty()) {
            categoryNames = Collections.emptyList();
        }

        return categoryNames;
    }

    /**
     * Linear scan over all categories. If several ids share the name, the one visited last in map
     * iteration order wins. Returns -1 when no category has that name.
     */
    public int getCategoryIdByName(String name) {
        int id = -1;
        for (Map.Entry<Integer, String> e : categories.entrySet()) {
            int key = e.getKey().intValue();
            String value = e.getValue();

            if (value.equals(name)) {
                id = key;
            }
        }

        return id;
    }

    /**
     * Appends to the product's list without checking for duplicates, so the same validator added
     * twice is stored twice.
     */
    public void addValidationToProduct (int id, Validators v) {
        List<Validators> data = new ArrayList<Validators>();
        if (validators.containsKey(id)) {
            data = validators.get(id);
        }
        data.add(v);
        validators.put(id, data);
    }

    /**
     * Returns null for a product with no validators. Otherwise it returns the stored list itself,
     * so changes the caller makes to it change the table.
     */
    public List<Validators> getValidationsForProduct(int id) {
        List<Validators> data = new ArrayList<Validators>();

        data = validators.get(id);

        return data;
    }

    public void removeValidators() {
        validators.clear();
    }
    
    public void clearBasketProducts () {
        productsByBasketName.clear();
    }

    /**
     * Filters by name equality again and drops duplicate products across baskets that share the
     * name. Product order follows the baskets' HashMap iteration and then each list's insertion
     * order.
     */
    public List<ProductTwo> getProductsInBasket (String basketName) {
        List<ProductTwo> products = new ArrayList<ProductTwo>();
        Map<Basket, List<ProductTwo>> basketData = productsByBasketName.get(basketName);
        List<Basket> baskets = new ArrayList<Basket>(basketData.keySet());
        for (int i = 0; i < baskets.size(); i++) {
            if (baskets.get(i).name.equals(basketName)) {
                List<ProductTwo> tempProducts = basketData.get(baskets.get(i));
                for (int j = 0; j < tempProducts.size(); j++) {
                    if(!products.contains(tempProducts.get(j))) {
                        products.add(tempProducts.get(j));
                    }
                }
            }
        }

        return products;
    }
}
