/*
 * A KeyMapper whose two overrides have empty bodies, so mapping through it leaves the argument
 * objects unchanged.
 */
package com.welroro.cil.core;

import com.welroro.ccb.common.soi.ParameterList;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.sfw.argmap.KeyMapper;

/**
 * KeyMapper which does no mapping.
 */
public class DefaultKeyMapper extends KeyMapper {
    public static final String WHAT_ID = 
    		"@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/core/DefaultKeyMapper.java, "
            + ", 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

	/**
	 * Does no mapping.
	 */
	protected void doMapping(int pDirection, SVLObject pSvlObject, ParameterList.ParameterInfo pParamInfo) throws ComponentException {
		
	}

	/**
	 * The empty override means the inherited processing is not run for this call, so doMapping is
	 * not reached from here.
	 */
	@Override
	public void processSVLObject(int pDirection, SVLObject pSvlObject, ParameterList pParamList)
			throws ComponentException {}
}
