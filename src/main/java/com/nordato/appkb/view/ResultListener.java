/*
 * Callback interface that receives one untyped result object through onResult.
 */
package com.nordato.appkb.view;

public interface ResultListener {
   public void onResult(Object result);
}
