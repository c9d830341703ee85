package com.obnomex.paylib;

/**
 * Converts between the sku the client app uses and the store's product id.
 */
public interface SkuMapping {
	/** @return sku as is in client app */
	String mapToPlatformSku(String sku);
	/** @return sku used in Amazon/Play Store */
	String mapToStoreSku(String sku);
}
