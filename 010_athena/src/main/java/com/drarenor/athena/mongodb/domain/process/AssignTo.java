/*
 * Package-private Lombok holder of identities whose setters return this, so calls can be chained.
 */
package com.drarenor.athena.mongodb.domain.process;

import com.drarenor.athena.mongodb.domain.task.Identity;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
class AssignTo {
    private List<Identity> identities;
}
