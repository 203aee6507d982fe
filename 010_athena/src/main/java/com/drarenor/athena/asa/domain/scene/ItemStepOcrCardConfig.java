/*
 * Settings for the OcrCard step, with the same fields as OcrBill: output element, title,
 * performers, an Input and per-language texts.
 */
package com.drarenor.athena.asa.domain.scene;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ItemStepOcrCardConfig extends ItemStepCommonConfig{
  private String  outputElement;
  private String title;
  private List<ItemStepIdentity> identities;
  private Input input;
  private Map<String, MultiLanguageDTO> lang;
}
