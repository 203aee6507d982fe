package com.drarenor.athena.compile.impl;

import com.drarenor.athena.compile.AbstractDataCompile;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import java.util.List;
import org.springframework.stereotype.Service;

/**
 * Compiles the rules of one activity into the preset rules data, one document per rule key.
 */
@Service
public class RuleCompile extends AbstractDataCompile {

    public void doCompileSingle(CompileDto compileDto, List<Rule> rules) {
        if (rules == null) {
            return;
        }
        for (Rule rule : rules) {
            super.writeCompiled(compileDto, rule, Rule::getKey, "mongo", "preset", "rules");
        }
    }
}
