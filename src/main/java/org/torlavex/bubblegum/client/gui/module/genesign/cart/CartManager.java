package org.torlavex.bubblegum.client.gui.module.genesign.cart;

import java.util.ArrayList;

import org.torlavex.bubblegum.server.module.genesign.result.GeneSignAnalysisResult;

/**
 * Cart manager for the Gene Signature module
 */
public class CartManager {
	/**
	 * Created on the first getManager call and kept afterwards.
	 */
	private static CartManager instance = null;

	ArrayList<GeneSignAnalysisResult> cartList = new ArrayList<GeneSignAnalysisResult>();
	/**
	 * One frame per manager. Every cart change calls its updateList.
	 */
	CartFrame cartFrame = new CartFrame();

	/**
	 * Private constructor
	 */
	private CartManager() {

	}

	/**
	 * @return the unique instance of the Cart manager
	 */
	public static CartManager getManager() {
		if (instance == null) {
			instance = new CartManager();
		}

		return instance;
	}

	/**
	 * Remove all signature from the Cart
	 */
	public void clearCart() {
		cartList.clear();
		cartFrame.updateList();
	}

	/**
	 * Add the given signature result to the cart
	 * 
	 * @param signature
	 *            : signature to add
	 */
	public void addSignature(GeneSignAnalysisResult signature) {
		if (signature != null) {
			cartList.add(signature);
			cartFrame.updateList();
		}
	}

	/**
	 * Remove the given signature result to the cart
	 * 
	 * @param signature
	 *            : signature to remove
	 */
	public void removeSignature(GeneSignAnalysisResult signature) {
		if (signature != null) {
			// Removes only the first element equal to the given signature.
			cartList.remove(signature);
			cartFrame.updateList();
		}
	}

	/**
	 * Return the entire list of signature contained in the cart
	 * 
	 * @return
	 */
	public ArrayList<GeneSignAnalysisResult> getCartList() {
		// Returns the live list, which the cart table model also holds. Changing it changes the
		// cart.
		return cartList;
	}

	/**
	 * @return : the number of signature that are in the cart
	 */
	public int getNumberOfSignature() {
		if (cartList != null) {
			return cartList.size();
		} else {
			return 0;
		}
	}

	/**
	 * Display the cart frame
	 */
	public void showCartFrame() {
		cartFrame.setVisible(true);
	}

	/**
	 * Hide the cart frame
	 */
	public void hideCartFrame() {
		cartFrame.setVisible(false);
	}
}
