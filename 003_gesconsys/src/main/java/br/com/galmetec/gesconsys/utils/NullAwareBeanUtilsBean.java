package br.com.galmetec.gesconsys.utils;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtilsBean;

/**
 * BeanUtilsBean whose copyProperties skips null source values, so copying a partial object onto
 * a full one keeps the destination's values where the source has none.
 */
public class NullAwareBeanUtilsBean extends BeanUtilsBean {

	@Override
	public void copyProperty(Object dest, String name, Object value)
			throws IllegalAccessException, InvocationTargetException {
		if (value == null) {
			return;
		}
		super.copyProperty(dest, name, value);
	}
}
