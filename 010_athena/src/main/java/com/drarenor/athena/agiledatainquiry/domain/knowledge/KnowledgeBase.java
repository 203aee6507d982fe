/*
 * Empty data holder; Lombok generates only equals, hashCode and toString.
 */
package com.drarenor.athena.agiledatainquiry.domain.knowledge;

import lombok.Data;

@Data
public class KnowledgeBase {

}
