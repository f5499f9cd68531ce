/*
 * Holds one process-wide ModelMapper whose matching strategy is replaced with
 * SkipConfigurableMatchingStrategy at class load, and returns that same instance to every caller.
 */
package cn.soldetro.sth.infrastructure.util.modemapper;

import org.modelmapper.ModelMapper;

public class SkipModelMapper {

	private final static ModelMapper mapper = new ModelMapper();
	
	static {
		mapper.getConfiguration().setMatchingStrategy(new SkipConfigurableMatchingStrategy());
	}
	
	public static ModelMapper getModelMapper() {
		return mapper;
	}
}
