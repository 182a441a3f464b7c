/*
 * Serializable holder pairing a property name with a condition expression and an optional joining
 * constraint. AND and OR are offered as constants for that constraint. The class only stores these
 * strings and interprets none of them.
 */
package br.com.galmetec.gesconsys.beans.core;

import java.io.Serializable;

public class KeyValueFilter implements Serializable {
	
	private static final long serialVersionUID = -4470896680919682664L;
	public static String CONSTRAINT_AND="AND";
	public static String CONSTRAINT_OR="OR";
	
	private String propertyName;
	private String conditionExpr;
	private String constraintExpr;
	
	/**
	 * Leaves constraintExpr null. Use the three-argument form to set a constraint such as
	 * CONSTRAINT_AND.
	 */
	public KeyValueFilter(String propertyName, String expression) {
		this.propertyName=propertyName;
		this.conditionExpr=expression;
	}
	
	public KeyValueFilter(String propertyName, String expression, String constraintExpr) {
		this(propertyName, expression);
		this.constraintExpr=constraintExpr;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getConditionExpr() {
		return conditionExpr;
	}

	public void setConditionExpr(String conditionExpr) {
		this.conditionExpr = conditionExpr;
	}

	public String getConstraintExpr() {
		return constraintExpr;
	}

	public void setConstraintExpr(String constraintExpr) {
		this.constraintExpr = constraintExpr;
	}

	@Override
	public String toString() {
		return "KeyValueFilter [propertyName=" + propertyName + ", conditionExpr=" + conditionExpr
				+ ", constraintExpr=" + constraintExpr + "]";
	}
}
