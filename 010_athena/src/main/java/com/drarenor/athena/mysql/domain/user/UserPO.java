package com.drarenor.athena.mysql.domain.user;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("t_user")
public class UserPO {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String name;
    private String nickName;
    private String iamId;
    private String photo;
    /**
     * The branch the user works on, kept in Redis rather than in the table.
     */
    @TableField(exist = false)
    private String currentBranch;
    /**
     * The user's IAM token of the current request, not stored in the table.
     */
    @TableField(exist = false)
    private String accessToken;
    private LocalDateTime modifyTime;
}
