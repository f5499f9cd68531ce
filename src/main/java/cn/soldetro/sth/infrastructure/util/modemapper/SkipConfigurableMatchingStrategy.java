/*
 * Wraps ModelMapper's strict matching strategy so that destination properties marked with
 * SkipMapperEnable are refused as matches, either for every source or only for the listed source
 * types. matches walks the source and destination property chains position by position and rejects
 * the pair at the first skipped position. Otherwise it hands the decision to the wrapped strategy,
 * to which isExact and toString also forward.
 */
package cn.soldetro.sth.infrastructure.util.modemapper;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.modelmapper.convention.MatchingStrategies;
import org.modelmapper.spi.MatchingStrategy;
import org.modelmapper.spi.PropertyInfo;

public class SkipConfigurableMatchingStrategy implements MatchingStrategy {	
	
	/**
	 * Delegate that makes the real match decision once no skip rule applies.
	 */
	private MatchingStrategy internalStrategy = MatchingStrategies.STRICT;
	
	@Override
	public String toString() {
		return internalStrategy.toString() + " wrapper";
	}
	
	@Override
	public boolean isExact() {
		return internalStrategy.isExact();
	}
	
	@Override
	public boolean matches(final PropertyNameInfo propertyNameInfo) {
		List<PropertyInfo> destProps = propertyNameInfo.getDestinationProperties();
		List<PropertyInfo> sourceProps = propertyNameInfo.getSourceProperties();
		if (!sourceProps.isEmpty() && !destProps.isEmpty()) {
			// Pairs are compared index by index up to the shorter chain, e.g. source [a, b, c] and
			// destination [x, y] compare only (a, x) and (b, y).
			for (int i = 0; i < sourceProps.size() && destProps.size() > i; i++) {
				if (isSkipped(sourceProps.get(i), destProps.get(i)))
					return false;
			}
		}
		return internalStrategy.matches(propertyNameInfo);
	}
	
	private boolean checkCycle(List<PropertyInfo> destProps) {
		List<Class<?>> destPropsClasses = new ArrayList<Class<?>>();
		if (!destProps.isEmpty()) {
			for (PropertyInfo destProp : destProps) {
				Class<?> destType = destProp.getInitialType();
				if (destPropsClasses.contains(destType))
					return true;
				destPropsClasses.add(destType);
			}
		}
		return false;
	}

	
	/**
	 * A method annotation takes precedence over a field annotation. The field is looked up on the
	 * class that declares the destination member. Any lookup failure counts as no annotation.
	 */
	@SuppressWarnings("unchecked")
	private boolean isSkipped(PropertyInfo source, PropertyInfo dest) {
		SkipMapperEnable annotation = null;
		Class<?> sourceType = source.getInitialType();
		Member member = dest.getMember();
		// A destination member can be a field or a method; only a method is checked for its own
		// annotation.
		if (Method.class.isAssignableFrom(member.getClass())) {
			Method method = (Method) member;
			if (method.isAnnotationPresent(SkipMapperEnable.class))
				annotation = method.getAnnotation(SkipMapperEnable.class);
		}
		if (annotation == null) {
			Class<?> destType = member.getDeclaringClass();
			String fieldName = dest.getName();
			try {
				// getDeclaredField does not search superclasses, so a field declared in a parent
				// class is never found here.
				Field field = destType.getDeclaredField(fieldName);
				if (field.isAnnotationPresent(SkipMapperEnable.class))
					annotation = field.getAnnotation(SkipMapperEnable.class);
			} catch (Exception e) {
			}
		}
		if (annotation != null) {
			// An empty value list means the property is skipped whatever the source type is.
			if (annotation.value().length == 0) {
				return true;
			} else {
				for (Class<?> excludeCls : annotation.value()) {
					// Exact class equality, so a subclass of a listed type is not excluded.
					if (excludeCls.equals(sourceType))
						return true;
				}
			}
		}
		return false;
	}
}
