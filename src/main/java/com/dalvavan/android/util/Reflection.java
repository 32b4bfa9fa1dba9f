/*
 * Turns type strings into instances by building a fully qualified class name under the app's
 * package and creating that class through reflection. Node and fragment lookups fall back to their
 * base class when the named class can't be loaded or built, while form elements return null. Each
 * caught reflective failure is logged with the class name that was tried. getCanBeSortedMethod
 * uses the same name-building helper to find a sort-check method by name.
 */
package com.dalvavan.android.util;

import android.database.Cursor;

import com.dalvavan.android.fragment.BaseFragment;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.util.webforms.FormElement;


import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class Reflection {
	
	private static final String NODE_CLASS_SUFFIX = "Node";
	private static final String FRAGMENT_CLASS_SUFFIX = "Fragment";

	private static final String NAMESPACE = "com.dalvavan.android";
	
	/**
	 * Construct a node of the given type.
	 * @param pType The type of the node as a string.
	 * @param o The constructor argument (a Cursor, String or HashMap), or null.
	 * @return The generated node.
	 */
	public static Node getNode(String pType, Object o){
		final String TYPE_PACKAGE = NAMESPACE + ".node.";
		Node node = null;
		String nodeType = null;
		try {
			// If Strings.getClassName returns "Article" for pType, the class tried is
			// com.dalvavan.android.node.ArticleNode.
			nodeType = TYPE_PACKAGE + Strings.getClassName(pType) + NODE_CLASS_SUFFIX;
			L.p("Attempting to find class:" + nodeType);
			Class<?> aClazz = Class.forName(nodeType);
			Constructor<?> aConstructor = null;
			// The constructor is chosen by the runtime type of o, checked in the order Cursor,
			// String, HashMap; getConstructor matches only a public constructor with exactly that
			// parameter type.
			if (o != null){
				if (o instanceof Cursor) {
					aConstructor = aClazz.getConstructor(new Class[] {Cursor.class});
				} else if (o instanceof String) {
					aConstructor = aClazz.getConstructor(new Class[] {String.class});
				} else if (o instanceof HashMap<?,?>) {
					aConstructor = aClazz.getConstructor(new Class[] {HashMap.class});
				}
				node = (Node) aConstructor.newInstance(o);
			} else {
				// With no argument, a public no-argument constructor is required.
				aConstructor = aClazz.getConstructor(new Class[] {});
				node = (Node) aConstructor.newInstance();
			}
			
		} catch (ClassNotFoundException e) {
			L.p("ClassNotFoundException exception encountered when creating node. type:" + nodeType);
		} catch (IllegalAccessException e) {
			L.p("IllegalAccessException exception encountered when creating node. type:" + nodeType);
		} catch (InstantiationException e) {
			L.p("InstantiationException exception encountered when creating node. type:" + nodeType);
		} catch (NoSuchMethodException e) {
			L.p("NoSuchMethodException exception encountered when creating node. type:" + nodeType);
		} catch (InvocationTargetException e) {
			L.p("InvocationTargetException exception encountered when creating node. type:" + nodeType);
		}
		// Reached when a caught failure left node unset; the same argument dispatch is repeated
		// against the base Node constructors, so this method never returns null.
		if (node == null){
			if (o != null){
				if (o instanceof Cursor) {
					node = new Node((Cursor)o);
				} else if (o instanceof String) {
					node = new Node((String)o);
				} else if (o instanceof HashMap<?,?>) {
					@SuppressWarnings("unchecked")
					HashMap<String,Object> hm = (HashMap<String,Object>)o;
					node = new Node(hm);
				} else {
					node = new Node();
				}
			} else {
				node = new Node();
			}
		}
		return node;
	}
	
	/**
	 * Constructs a node from the value of a key field in the map provided.
	 * @param h The {@link HashMap} to get the type value from.
	 * @param o The constructor argument passed on to the node.
	 * @return The generated node.
	 */
	public static Node getNode(HashMap<String,Object> h, Object o){
		// A missing type key becomes an empty string rather than null, and o is passed on
		// unchanged.
		Object type = h.get(NodeKeys.NODE_KEY.TYPE.getKey());
		if (type == null){
			type = "";
		}
		return getNode(type.toString(),o);
	}
	
	/**
	 * Needs a public no-argument constructor; any caught failure yields a plain BaseFragment, so
	 * the result is never null.
	 */
	public static BaseFragment getFragment(String pType){
		final String TYPE_PACKAGE = NAMESPACE + ".fragment.";
		BaseFragment bf = null;
		String fragType = null;
		try {
			fragType = TYPE_PACKAGE + Strings.getClassName(pType) + FRAGMENT_CLASS_SUFFIX;
			L.p("Attempting to find class:" + fragType);
			Class<?> aClazz = Class.forName(fragType);
			Constructor<?> aConstructor = aClazz.getConstructor(new Class[] {});
			bf = (BaseFragment) aConstructor.newInstance();
			
		} catch (ClassNotFoundException e) {
			L.p("ClassNotFoundException exception encountered when creating fragment. type:" + fragType);
		} catch (IllegalAccessException e) {
			L.p("IllegalAccessException exception encountered when creating fragment. type:" + fragType);
		} catch (InstantiationException e) {
			L.p("InstantiationException exception encountered when creating fragment. type:" + fragType);
		} catch (NoSuchMethodException e) {
			L.p("NoSuchMethodException exception encountered when creating fragment. type:" + fragType);
		} catch (InvocationTargetException e) {
			L.p("InvocationTargetException exception encountered when creating fragment. type:" + fragType);
		}
		if (bf == null){
			bf = new BaseFragment();
		}
		return bf;
	}
	
	/**
	 * Looks up canBeSorted plus the class-name form of pSortOption, first among methods declared
	 * on the node's own class, then on its direct superclass only. Methods declared further up the
	 * hierarchy are not found, and null is returned when neither class declares one.
	 * getDeclaredMethod also returns non-public methods, which need setAccessible before invoke.
	 */
	public static Method getCanBeSortedMethod(Node pNode, String pSortOption){
		Class<?> c = pNode.getClass();
		Method m = null;
		String methodName = "canBeSorted" + Strings.getClassName(pSortOption);
		try {
			m = c.getDeclaredMethod(methodName);
			if (m != null) return m;
		} catch (NoSuchMethodException e) {
		}
		Class<?> c1 = c.getSuperclass();
		try {
			m = c1.getDeclaredMethod(methodName);
			if (m != null) return m;
		} catch (NoSuchMethodException e) {
		}
		return null;
	}
	
	/**
	 * Unlike the node and fragment lookups there is no fallback: the result is null when the
	 * element class is missing or has no public constructor taking a JSONObject.
	 */
	public static FormElement getFormElement(String pType, JSONObject pViewJson){
		final String TYPE_PACKAGE = NAMESPACE + ".util.webforms.";
		FormElement fe = null;
		String elementType = null;
		try {
			elementType = TYPE_PACKAGE + Strings.getClassName(pType) + "FormElement";
			L.p("Attempting to find class:" + elementType);
			Class<?> aClazz = Class.forName(elementType);
			Constructor<?> aConstructor = aClazz.getConstructor(new Class[] {JSONObject.class});
			fe = (FormElement) aConstructor.newInstance(new Object[] {pViewJson});
		} catch (ClassNotFoundException e) {
			L.p("ClassNotFoundException exception encountered when creating FormElement. type:" + elementType);
		} catch (IllegalAccessException e) {
			L.p("IllegalAccessException exception encountered when creating FormElement. type:" + elementType);
		} catch (InstantiationException e) {
			L.p("InstantiationException exception encountered when creating FormElement. type:" + elementType);
		} catch (NoSuchMethodException e) {
			L.p("NoSuchMethodException exception encountered when creating FormElement. type:" + elementType);
		} catch (InvocationTargetException e) {
			L.p("InvocationTargetException exception encountered when creating FormElement. type:" + elementType);
		}
		return fe;
	}
}
