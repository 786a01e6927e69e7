package com.ralvavo.remindit.shop;

/**
 * A product sold in the shop; price in dollars, infoFile a page in assets.
 */
public class Product {
	private String id;
	private String name;
	private String description;
	private int price;
	private String infoFile;
	private boolean bought;

	public Product(String id, String name, String description, int price, String infoFile, boolean bought) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.price = price;
		this.infoFile = infoFile;
		this.bought = bought;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getPrice() {
		return price;
	}

	public String getInfoFile() {
		return infoFile;
	}

	public boolean isBought() {
		return bought;
	}
}
