/*
 * Defines one callback through which a fragment passes an action code and a data object.
 */
package com.dalvavan.android.interfaces;

public interface OnFragmentInteractionListener {
    public void onFragmentInteraction(int action, Object data);
}
