package com.drarenor.athena.compile;

import com.drarenor.athena.domain.compile.CompileDto;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Runs every designer data compiler over the application data synced to the compile directory.
 */
@Service
public class DesignerDataService {

    @Autowired
    private List<DesignerDataCompile> designerDataCompiles;

    public void compileDesignerData(CompileDto compileDto) {
        for (DesignerDataCompile designerDataCompile : designerDataCompiles) {
            designerDataCompile.doCompile(compileDto);
        }
    }
}
