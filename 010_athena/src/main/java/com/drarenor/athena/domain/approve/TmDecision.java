package com.drarenor.athena.domain.approve;

import java.util.List;

import lombok.Data;

/**
 * 決策分流點對象(判斷Key, 判斷子流程)
 */
@Data
public class TmDecision {

	/**
	 * 分支判斷參數 key
	 */
	private String ruleVariableKey;

	/**
	 * decision 的分支的實際logic
	 */
	private List<TmSequence> sequence;
}
