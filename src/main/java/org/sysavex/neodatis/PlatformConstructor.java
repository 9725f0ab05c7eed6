package org.sysavex.neodatis;

import java.lang.reflect.Constructor;

import org.neodatis.odb.ODBRuntimeException;
import org.neodatis.odb.OdbConfiguration;
import org.neodatis.odb.core.NeoDatisError;
import org.neodatis.odb.impl.core.layers.layer1.introspector.DefaultClassIntrospector;
import org.neodatis.odb.impl.core.layers.layer1.introspector.PlatformConstructorInterface;

/**
 * Platform constructor that registers the first public constructor of a class
 * with the introspector.
 */
public class PlatformConstructor implements PlatformConstructorInterface {

	@Override
	public boolean createConstructor(DefaultClassIntrospector introspector, Class clazz) {
		if (!OdbConfiguration.enableEmptyConstructorCreation()) {
			return false;
		}
		Constructor customConstructor = null;
		// Fails early if constructors cannot be looked up through reflection
		try {
			Object.class.getDeclaredConstructor();
		} catch (Exception e1) {
			throw new ODBRuntimeException(NeoDatisError.ERROR_WHILE_GETTING_CONSTRCTORS_OF_CLASS
					.addParameter(clazz.getName()), e1);
		}

		try {
			customConstructor = clazz.getConstructors()[0];
		} catch (SecurityException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		introspector.addConstructor(clazz.getName(), customConstructor);
		return true;
	}

}
