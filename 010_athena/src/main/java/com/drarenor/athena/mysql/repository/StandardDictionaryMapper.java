/*
 * Reads and writes t_standard_dictionary with a multi-row insert for batches, one update per row
 * keyed by dictionary key and tenant, and four paged searches ordered by latest edit. The searches
 * share the COLUMNS list and the FILTERS and CONDITION fragments, which are pasted into MyBatis
 * script text, so an argument that is null or empty drops its clause. Inner searches see the rows
 * of one team. Outer searches see the tenant's own rows plus a chosen part of that team's rows.
 */
package com.drarenor.athena.mysql.repository;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Standard dictionaries. audit_status: 1 not standard, 2 waiting for audit, 3 approved. The
 * inner-ISV team keeps the platform's standard dictionaries, which other tenants see once approved.
 */
@Mapper
public interface StandardDictionaryMapper extends BaseMapper<StandardDictionaryPO> {

    /**
     * Aliases dictionary_key and dictionary_values back to `key` and `values` so results map onto
     * the PO's key and values fields; the backticks are needed because both are SQL keywords.
     */
    String COLUMNS = "id, dictionary_key AS `key`, enum_key, description, dictionary_values AS `values`, lang, standard, audit_status, application,"
            + " tenant_id, team_id, create_by, create_time, edit_by, edit_time";
    /**
     * Free-text search over key, description and the values text. For example, condition "sex"
     * matches a row whose values JSON contains "sex". A null or empty condition adds no clause,
     * and each fragment starts with AND, so a WHERE clause must come before it.
     */
    String CONDITION = "<if test='condition != null and condition != \"\"'> AND (dictionary_key LIKE CONCAT('%', #{condition}, '%')"
            + " OR description LIKE CONCAT('%', #{condition}, '%') OR dictionary_values LIKE CONCAT('%', #{condition}, '%'))</if>";
    /**
     * Each of auditStatus and standard narrows the rows only when given; an empty string counts as
     * absent, just like null.
     */
    String FILTERS = "<if test='auditStatus != null and auditStatus != \"\"'> AND audit_status = #{auditStatus}</if>"
            + "<if test='standard != null and standard != \"\"'> AND standard = #{standard}</if>" + CONDITION;

    /**
     * Builds one INSERT with a VALUES tuple per element and leaves id to the database; it returns
     * the number of rows inserted. The list must not be empty, because the foreach would then
     * leave VALUES with no tuple.
     */
    @Insert("<script>INSERT INTO t_standard_dictionary (dictionary_key, enum_key, description, dictionary_values, lang, standard,"
            + " audit_status, application, tenant_id, team_id, create_by, create_time, edit_by, edit_time) VALUES"
            + "<foreach collection='list' item='d' separator=','>(#{d.key}, #{d.enumKey}, #{d.description}, #{d.values}, #{d.lang},"
            + " #{d.standard}, #{d.auditStatus}, #{d.application}, #{d.tenantId}, #{d.teamId}, #{d.createBy}, #{d.createTime},"
            + " #{d.editBy}, #{d.editTime})</foreach></script>")
    int addBatch(@Param("list") List<StandardDictionaryPO> list);

    /**
     * Sets standard and the edit fields of each dictionary named by key and tenantId.
     */
    default void updateBatch(List<StandardDictionaryPO> list) {
        // Each element runs as its own UPDATE, so a failure partway leaves the earlier rows
        // changed unless a surrounding transaction rolls them back.
        for (StandardDictionaryPO po : list) {
            // update(null, wrapper) changes only the columns named in set(...), and a null getter
            // value writes NULL. Every row of that tenant with that key is changed, and a key with
            // no row changes nothing.
            update(null, new UpdateWrapper<StandardDictionaryPO>().set("standard", po.getStandard()).set("edit_by", po.getEditBy())
                    .set("edit_time", po.getEditTime()).eq("dictionary_key", po.getKey()).eq("tenant_id", po.getTenantId()));
        }
    }

    /**
     * Returns null when no row has the enum key.
     */
    default StandardDictionaryPO selectByEnumKey(String enumKey) {
        return selectOne(new QueryWrapper<StandardDictionaryPO>().eq("enum_key", enumKey));
    }

    /**
     * Lists every row of the team, narrowed by FILTERS, newest edit first, within the page given
     * by the IPage argument.
     */
    @Select("<script>SELECT " + COLUMNS + " FROM t_standard_dictionary WHERE team_id = #{teamId}" + FILTERS
            + " ORDER BY edit_time DESC</script>")
    IPage<StandardDictionaryPO> queryInnerISV(IPage<StandardDictionaryPO> page, @Param("teamId") String teamId,
                                              @Param("auditStatus") String auditStatus, @Param("condition") String condition,
                                              @Param("standard") String standard);

    /**
     * The parentheses keep the OR inside, so FILTERS narrows both the tenant's own rows and the
     * team's approved standard rows. For example, auditStatus '3' also drops the tenant's rows
     * that are not approved.
     */
    @Select("<script>SELECT " + COLUMNS + " FROM t_standard_dictionary WHERE (tenant_id = #{tenantId}"
            + " OR (team_id = #{teamId} AND standard = 'Y' AND audit_status = '3'))" + FILTERS + " ORDER BY edit_time DESC</script>")
    IPage<StandardDictionaryPO> queryOuterISV(IPage<StandardDictionaryPO> page, @Param("tenantId") String tenantId,
                                              @Param("teamId") String teamId, @Param("auditStatus") String auditStatus,
                                              @Param("condition") String condition, @Param("standard") String standard);

    /**
     * Returns the team's non-standard rows plus its rows in the given audit status, whatever their
     * standard flag. auditStatus has no if-guard here, and a null auditStatus matches nothing in
     * SQL, which leaves only the rows with standard 'N'.
     */
    @Select("<script>SELECT " + COLUMNS + " FROM t_standard_dictionary WHERE team_id = #{teamId}"
            + " AND (standard = 'N' OR audit_status = #{auditStatus})" + CONDITION + " ORDER BY edit_time DESC</script>")
    IPage<StandardDictionaryPO> queryModelDrivenInnerISV(IPage<StandardDictionaryPO> page, @Param("teamId") String teamId,
                                                         @Param("auditStatus") String auditStatus, @Param("condition") String condition);

    /**
     * Returns the tenant's own rows in any status plus the team's rows in the given audit status;
     * only the text condition narrows the result further.
     */
    @Select("<script>SELECT " + COLUMNS + " FROM t_standard_dictionary WHERE (tenant_id = #{tenantId}"
            + " OR (team_id = #{teamId} AND audit_status = #{auditStatus}))" + CONDITION + " ORDER BY edit_time DESC</script>")
    IPage<StandardDictionaryPO> queryModelDrivenOuterISV(IPage<StandardDictionaryPO> page, @Param("tenantId") String tenantId,
                                                         @Param("teamId") String teamId, @Param("auditStatus") String auditStatus,
                                                         @Param("condition") String condition);
}
