/*
 * Manages announcement records in MongoDB and publishes them over MQTT, using a numeric status: 1
 * (not yet in effect), 2 (in effect), and 3 or 4 (treated as stopped or revoked; terminate sets
 * 4). insert and update validate the input and set the starting status. send and terminate change
 * the status and then call pushMessageToMqtt, which builds topics from the topic type, sends one
 * message per topic and writes a delivery record that later pushes check for idempotence. The
 * query methods merge MessageNotification and UserMessageNotification results, since the latter is
 * a subtype. Per-user "no prompt" bindings filter what the current user sees, and
 * deleteNotificationBindUserAndRecord later removes those bindings and the delivery records.
 */
package com.drarenor.athena.service.system.impl;

import cn.hutool.core.collection.ListUtil;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.auth.domain.GrantAuthParam;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.mqtt.MessageTypeEnum;
import com.drarenor.athena.config.mqtt.MqttProperties;
import com.drarenor.athena.config.mqtt.MqttTopicTypeEnum;
import com.drarenor.athena.domain.mqtt.MessageNotification;
import com.drarenor.athena.domain.mqtt.MessageNotificationBindUser;
import com.drarenor.athena.domain.mqtt.MessageNotificationDeliveryRecord;
import com.drarenor.athena.domain.mqtt.UserMessageNotification;
import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.service.system.MessageNotificationService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class MessageNotificationServiceImpl implements MessageNotificationService {

    /**
     * Every Mongo read and write goes through this decorator: notifications, user notifications,
     * no-prompt bindings and delivery records.
     */
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    /**
     * Messages on this channel carry their target topic in the "mqtt_topic" header instead of
     * using a fixed topic.
     */
    @Autowired
    private MessageChannel mqttOutboundChannel;

    /**
     * Supplies the base topic string that is formatted into each MqttTopicTypeEnum template.
     */
    @Autowired
    private MqttProperties mqttProperties;

    /**
     * Maps the IAM token of the current thread to a tenant id; used for topic lists and per-tenant
     * filtering.
     */
    @Autowired
    private TenantService tenantService;

    /**
     * Always overwrites the code with "MN_" plus a random UUID, so any caller-supplied code is
     * lost. Product news that must be sent waits in status 1 on the SYS topic. Product news that
     * is not sent takes effect at once (status 2, valid from now) and is never pushed. All other
     * types must pass the time checks and the overlap check, start in status 1, and get SYS only
     * when no topic type was given.
     */
    @Override
    public MessageNotification insert(MessageNotification messageNotification) {
        messageNotification.setCode("MN_" + UUID.randomUUID());
        if (MessageTypeEnum.PRODUCT_NEWS.getCode().equals(messageNotification.getType())) {
            if (messageNotification.getIsSend()) {
                //需要下发
                if(null == messageNotification.getValidTime()){
                    throw new BusinessException("当前公告未配置生效时间");
                }
                messageNotification.setStatus(1); //未生效
                messageNotification.setTopicType(MqttTopicTypeEnum.SYS.getType());
            } else {
                messageNotification.setValidTime(new Date());
                messageNotification.setStatus(2); //直接生效
            }
        } else {
            // The time check runs first, so the overlap query below always has non-null validTime
            // and invalidTime bounds.
            judeMessageTime(messageNotification);
            judeMessageByType(messageNotification);
            messageNotification.setStatus(1); //未生效
            if (null == messageNotification.getTopicType()) {
                messageNotification.setTopicType(MqttTopicTypeEnum.SYS.getType());
            }
        }
        return mongoPrimaryRepositoryDecorator.insert(messageNotification);
    }

    /**
     * 编辑
     *
     * @param messageNotification
     * @return
     */
    @Override
    public MessageNotification update(MessageNotification messageNotification) {
        // Only records still in status 1 can be edited. The incoming object is saved as given, not
        // merged with messageOld, and its code is not regenerated.
        MessageNotification messageOld = mongoPrimaryRepositoryDecorator.findById(messageNotification.getObjectId(), MessageNotification.class);
        if (1 != messageOld.getStatus().intValue()) {
            throw new BusinessException("当前公告处于非'未生效'状态，不可修改！");
        }
        if (MessageTypeEnum.PRODUCT_NEWS.getCode().equals(messageNotification.getType())) {
            if (messageNotification.getIsSend()) {
                //需要下发
                if(null == messageNotification.getValidTime()){
                    throw new BusinessException("当前公告未配置生效时间");
                }
                messageNotification.setStatus(1); //未生效
                messageNotification.setTopicType(MqttTopicTypeEnum.SYS.getType());
            } else {
                messageNotification.setValidTime(new Date());
                messageNotification.setStatus(2); //直接生效
            }
        } else {
            judeMessageTime(messageNotification);
            judeMessageByType(messageNotification);
            messageNotification.setStatus(1); //未生效
            // Unlike insert, this always forces the SYS topic type for non-product types,
            // replacing any tenant or user targeting in the request.
            messageNotification.setTopicType(MqttTopicTypeEnum.SYS.getType());
        }
        return save(messageNotification);
    }

    /**
     * 发送
     *
     * @param code
     */
    @Override
    public void send(String code) {
        // Status is set to 2 before the push, so the payload and the delivery record both carry 2.
        // save comes last: if the push throws, the new status is never persisted and the record
        // can be sent again.
        MessageNotification messageNotification = mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(code), MessageNotification.class);
        if (1 != messageNotification.getStatus().intValue()) {
            throw new BusinessException("当前公告处于非'未生效'状态，不可发送！");
        }
        messageNotification.setStatus(2);
        pushMessageToMqtt(messageNotification);
        save(messageNotification);
    }

    /**
     * 停用
     *
     * @param code
     */
    @Override
    public void terminate(String code) {
        MessageNotification messageNotification = mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(code), MessageNotification.class);
        // Only records that were sent and are in effect need a stop message. The status is set to
        // 4 before the push, so subscribers receive the stopped state and the idempotence lookup
        // matches status 4, separately from the earlier status-2 delivery.
        if (messageNotification.getIsSend() && 2 == messageNotification.getStatus().intValue()) {
            //已下发且已生效的需推送停用消息
            messageNotification.setStatus(4);
            pushMessageToMqtt(messageNotification);
        }
        // Repeated outside the branch so records that were never pushed are also marked stopped.
        messageNotification.setStatus(4);
        mongoPrimaryRepositoryDecorator.save(messageNotification);
    }

    @Override
    public void terminateAuthMessageNotification(GrantAuthParam grantAuthParam) {
        // Matches one in-effect user notification for this user, application and role. findOne
        // takes a single match, and if none exists nothing is pushed or saved.
        Criteria criteria = Criteria.where("userId").is(grantAuthParam.getUserId())
                .and("application").is(grantAuthParam.getApplication())
                .and("role").is(grantAuthParam.getRole())
                .and("status").is(2);
        Query query = new Query(criteria);
        UserMessageNotification userMessageNotification = mongoPrimaryRepositoryDecorator.findOne(query, UserMessageNotification.class);
        if(null != userMessageNotification){
            userMessageNotification.setStatus(4);
            pushMessageToMqtt(userMessageNotification);
            //修改状态
            mongoPrimaryRepositoryDecorator.save(userMessageNotification);
        }
    }

    /**
     * 公告不再提醒
     *
     * @param code
     */
    @Override
    public void noPrompt(String code) {
        // The binding uses the user's name as userId, the same key that
        // queryValidNotificationsByUserId filters on. Calling this again adds another binding, but
        // the reader applies distinct, so duplicates do not change the result. With no current
        // user, nothing is stored.
        UserPO userPO = UserHelper.getCurrentUser();
        if (null != userPO) {
            MessageNotificationBindUser messageNotificationBindUser = new MessageNotificationBindUser();
            String userId = userPO.getName();
            messageNotificationBindUser.setNotificationCode(code).setUserId(userId);
            mongoPrimaryRepositoryDecorator.insert(messageNotificationBindUser);
        }
    }

    @Override
    public List<MessageNotification> queryAll() {
        // Excludes AUTH_NOTICE records; the helper adds a newest-createDate-first sort.
        Criteria criteria = Criteria.where("type").ne(MessageTypeEnum.AUTH_NOTICE.getCode());
        return getMessageNotificationByQuery(new Query(criteria));
    }

    /**
     * 查询当前有效的公告
     *
     * @return
     */
    @Override
    public List<MessageNotification> queryMessageByUser() {
        Date date = new Date();
        // Only status 4 is excluded, so records in status 3 are still returned. invalidTime is not
        // checked here.
        Criteria condition = Criteria.where("status").ne(4); //未停用
        condition.and("type").in(MessageTypeEnum.NOTICE.getCode(), MessageTypeEnum.UPGRADE.getCode());
        condition.and("validTime").lt(date);
        Query query = new Query(condition).with(Sort.by(Sort.Order.desc("validTime")));
        return mongoPrimaryRepositoryDecorator.find(query, MessageNotification.class);
    }

    /**
     * 查询当前用户有效的公告
     * 根据userId条件，筛选后得到不提示过滤
     *
     * @return
     */
    @Override
    public List<MessageNotification> queryValidNotificationsByUserId() {
        Date date = new Date();
        // Status 2 and isSend true, plus either no invalidTime (validTime is not checked then) or
        // now lies strictly between validTime and invalidTime. The same Criteria backs two
        // separate Query objects, so the sort added by getMessageNotificationByQuery does not
        // affect the user query.
        Criteria criteria = Criteria.where("status").is(2)  //已推送为生效
                .and("isSend").is(true)  //需下发
                .orOperator(
                        Criteria.where("invalidTime").is(null),
                        Criteria.where("validTime").lt(date).and("invalidTime").gt(date)
                );
        List<MessageNotification> messageNotificationList = getMessageNotificationByQuery(new Query(criteria));
        // User notifications are added only if they target the caller's tenant and/or user; with
        // no logged-in user this list is empty.
        List<UserMessageNotification> userMessageNotificationList = getMessageNotificationByQueryAndUser(new Query(criteria));
        messageNotificationList.addAll(userMessageNotificationList);
        UserPO userPO = UserHelper.getCurrentUser();
        if (null != userPO && CollectionUtils.isNotEmpty(messageNotificationList)) {
            // 过滤用户不提示数据
            messageNotificationList.sort(Comparator.comparing(MongoBaseDto::getCreateDate));
            Criteria criteria1 = Criteria.where("userId").is(userPO.getName());
            criteria1.and("notificationCode").in(messageNotificationList.stream().map(MessageNotification::getCode).collect(Collectors.toList()));
            List<MessageNotificationBindUser> messageNotificationBindUserList = mongoPrimaryRepositoryDecorator.find(new Query(criteria1), MessageNotificationBindUser.class);
            // Example: the list holds codes A, B and C, and the user has two bindings for B, so
            // codeList is [B] and the result keeps A and C.
            List<String> codeList = messageNotificationBindUserList.stream().map(MessageNotificationBindUser::getNotificationCode).distinct().collect(Collectors.toList());
            messageNotificationList = messageNotificationList.stream().filter(x -> !codeList.contains(x.getCode())).collect(Collectors.toList());
        }
        return messageNotificationList;
    }

    @Override
    public List<MessageNotification> queryValidNotificationsForSend() {
        // Finds candidates for sending: status 1 with validTime passed and no invalidTime or a
        // future one. Product news waiting to be sent has no required invalidTime, so it matches
        // once its validTime is reached.
        Date date = new Date();
        //满足如下状态，待发送
        //1.消息是未生效状态
        //2.生效时间早于当前时间
        //3.失效时间大于当前时间，或者为空
        Criteria criteria = Criteria.where("status").is(1)
                .and("validTime").lt(date)
                .orOperator(Criteria.where("invalidTime").is(null),
                        Criteria.where("invalidTime").gt(date));
        List<MessageNotification> messageNotificationList = mongoPrimaryRepositoryDecorator.find(new Query(criteria), MessageNotification.class);
        List<UserMessageNotification> userMessageNotificationList = mongoPrimaryRepositoryDecorator.find(new Query(criteria), UserMessageNotification.class);
        messageNotificationList.addAll(userMessageNotificationList);
        return messageNotificationList;
    }

    @Override
    public List<MessageNotification> queryInValidNotificationsForSend() {
        // Finds in-effect records whose invalidTime has already passed. Both conditions sit in
        // andOperator because they apply to the same field.
        Date date = new Date();
        //消息处于生效状态且失效时间小于当前时间
        Criteria criteria = Criteria.where("status").is(2)
                .andOperator(
                        Criteria.where("invalidTime").ne(null),
                        Criteria.where("invalidTime").lt(date)
                );
        List<MessageNotification> messageNotificationList = mongoPrimaryRepositoryDecorator.find(new Query(criteria), MessageNotification.class);
        List<UserMessageNotification> userMessageNotificationList = mongoPrimaryRepositoryDecorator.find(new Query(criteria), UserMessageNotification.class);
        messageNotificationList.addAll(userMessageNotificationList);
        return messageNotificationList;
    }

    @Override
    public MessageNotification save(MessageNotification messageNotification) {
        return mongoPrimaryRepositoryDecorator.save(messageNotification);
    }

    /**
     * 系统内web控制中心查询topic使用
     *
     * @return
     */
    @Override
    public Map<String, String> queryTopic() {
        // The tenant is resolved even when no user is found and it goes unused.
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        UserPO userPO = UserHelper.getCurrentUser();
        if (null != userPO) {
            String userId = userPO.getName();
            return MqttTopicTypeEnum.getAllTopic(mqttProperties.getMessageNotificationTopic(), tenantId, userId);
        }
        //未获取到当前用户时只返回系统topic
        Map<String, String> result = new HashMap<>();
        // The SYS template is filled with an empty string as its second argument, the same way
        // pushMessageToMqtt builds the system topic, so both sides produce the same topic.
        result.put(MqttTopicTypeEnum.SYS.getType(), String.format(MqttTopicTypeEnum.SYS.getCode(), mqttProperties.getMessageNotificationTopic(), ""));
        return result;
    }

    @Override
    public List<MessageNotification> queryProductNews(Integer num) {
        Criteria criteria = Criteria.where("type").is(MessageTypeEnum.PRODUCT_NEWS.getCode())
                .and("status").is(2);
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.DESC, "validTime"));
        if (null != num) {
            //限制条数
            query.limit(num);
        }
        return mongoPrimaryRepositoryDecorator.find(query, MessageNotification.class);
    }

    /**
     * 清除最近30天内停用或撤销的通知对应的用户绑定关系和下发记录
     */
    @Override
    public void deleteNotificationBindUserAndRecord() {
        // The cutoff is now minus 30 days. Calendar.add moves back across month boundaries, so the
        // time of day is kept and only the date shifts.
        Date date = new Date();
        //得到30天前的时间
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, -30);
        Date lastDay = calendar.getTime();
        // 查询最近30天内停用或撤销的通知
        Criteria criteria = Criteria.where("status").in(4, 3);
        criteria.and("editDate").gte(lastDay);
        Query query = new Query(criteria);
        List<MessageNotification> messageNotificationList = mongoPrimaryRepositoryDecorator.find(query, MessageNotification.class);
        List<UserMessageNotification> userMessageNotificationList = mongoPrimaryRepositoryDecorator.find(query, UserMessageNotification.class);
        messageNotificationList.addAll(userMessageNotificationList);
        List<String> notificationCodes = messageNotificationList.stream().map(MessageNotification::getCode).collect(Collectors.toList());
        // If nothing matched, the $in list is empty and neither remove deletes anything. Deleting
        // delivery records also clears the idempotence guard in pushMessageToMqtt for these codes.
        Query queryA = new Query(Criteria.where("notificationCode").in(notificationCodes));
        mongoPrimaryRepositoryDecorator.remove(queryA, MessageNotificationBindUser.class);
        mongoPrimaryRepositoryDecorator.remove(queryA, MessageNotificationDeliveryRecord.class);
    }

    /**
     * 公告信息推送mqtt消息上
     * topic按sys、tenant、user、tenant_user类型组装
     *
     * @param messageNotification
     */
    @Override
    public void pushMessageToMqtt(MessageNotification messageNotification) {
        //已经下发且下发成功
        MessageNotificationDeliveryRecord record = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("notificationCode").is(messageNotification.getCode())
                .and("status").is(messageNotification.getStatus())
                .and("result").is("success")), MessageNotificationDeliveryRecord.class);
        // A successful record for the same code and status means this transition was already
        // delivered, so the push is skipped. Each status change (2, then 4) is still delivered
        // once. A "fail" record does not match, so a failed push can be retried.
        if(record != null){
            //幂等
            return;
        }
        // The record is built before the try so the finally block can always insert it, whether
        // the result is success or fail.
        record = new MessageNotificationDeliveryRecord().setNotificationCode(messageNotification.getCode())
                .setTime(new Date())
                .setStatus(messageNotification.getStatus())
                .setType(messageNotification.getType());
        //按topicType组装发送的topic
        try {
            List<String> topicList = new ArrayList<>();
            // SYS gives one topic. TENANT, USER and TENANT_USER give one topic per listed id. An
            // empty list or an unrecognised type leaves topicList empty: nothing is sent, yet a
            // success record is still written, which blocks later pushes for this code and status.
            // A null topic type throws here and ends up as a fail record.
            if (messageNotification.getTopicType().equals(MqttTopicTypeEnum.SYS.getType())) {
                topicList.add(String.format(MqttTopicTypeEnum.SYS.getCode(), mqttProperties.getMessageNotificationTopic(), ""));
            } else if (messageNotification.getTopicType().equals(MqttTopicTypeEnum.TENANT.getType())) {
                if (CollectionUtils.isNotEmpty(messageNotification.getTenantIds())) {
                    messageNotification.getTenantIds().forEach(x ->
                            topicList.add(String.format(MqttTopicTypeEnum.TENANT.getCode(), mqttProperties.getMessageNotificationTopic(), x))
                    );
                }
            } else if (messageNotification.getTopicType().equals(MqttTopicTypeEnum.USER.getType())) {
                if (CollectionUtils.isNotEmpty(messageNotification.getUserIds())) {
                    messageNotification.getUserIds().forEach(x ->
                            topicList.add(String.format(MqttTopicTypeEnum.USER.getCode(), mqttProperties.getMessageNotificationTopic(), x))
                    );
                }
            } else if (messageNotification.getTopicType().equals(MqttTopicTypeEnum.TENANT_USER.getType())) {
                if (CollectionUtils.isNotEmpty(messageNotification.getTenantIdUserIds())) {
                    messageNotification.getTenantIdUserIds().forEach(x ->
                            topicList.add(String.format(MqttTopicTypeEnum.TENANT_USER.getCode(), mqttProperties.getMessageNotificationTopic(), x))
                    );
                }
            }
            // The stored value is the serialized notification, including the status the caller set
            // just before the push.
            record.setValue(JSON.toJSONString(messageNotification));
            record.setTopics(topicList);
            topicList.forEach(x ->{
                // The payload is the same JSON for every topic. The mqtt_qos header of 2 asks for
                // MQTT exactly-once delivery on each topic.
                Message<String> message = MessageBuilder.withPayload(JSON.toJSONString(messageNotification))
                        .setHeader("mqtt_topic", x)
                        .setHeader("mqtt_qos", 2)
                        .build();
                // If a send throws partway through, earlier topics have already received the
                // message, but the record is marked fail with the full topic list.
                mqttOutboundChannel.send(message);
            });
            record.setResult("success");
        }catch (Exception e){
            log.error("投递消息通知失败:" + messageNotification.getCode(), e);
            record.setResult("fail");
            // The finally block runs before this exception leaves the method, so the fail record
            // is stored even though the caller sees a BusinessException.
            throw new BusinessException("投递消息通知失败！");
        } finally {
            mongoPrimaryRepositoryDecorator.insert(record);
        }
    }

    private List<MessageNotification> getMessageNotificationByQuery(Query query) {
        // Changes the Query passed in by adding a newest-createDate-first sort.
        query.with(Sort.by(Sort.Direction.DESC, "createDate"));
        return mongoPrimaryRepositoryDecorator.find(query, MessageNotification.class);
    }

    private List<UserMessageNotification> getMessageNotificationByQueryAndUser(Query query) {
        // Returns an empty list when no user is logged in. Otherwise it keeps only the user
        // notifications addressed to the caller.
        UserPO userPO = UserHelper.getCurrentUser();
        if (null != userPO) {
            String userId = userPO.getName();
            String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
            List<UserMessageNotification> userMessageNotifications = mongoPrimaryRepositoryDecorator.find(query, UserMessageNotification.class);
            if (CollectionUtils.isNotEmpty(userMessageNotifications)) {
                userMessageNotifications = userMessageNotifications.stream().filter(x -> {
                    if (x.getTopicType().equals(MqttTopicTypeEnum.SYS.getType())) {
                        return true;
                    } else if (x.getTopicType().equals(MqttTopicTypeEnum.TENANT.getType())) {
                        return CollectionUtils.isNotEmpty(x.getTenantIds()) && x.getTenantIds().contains(tenantId);
                    } else if (x.getTopicType().equals(MqttTopicTypeEnum.USER.getType())) {
                        return CollectionUtils.isNotEmpty(x.getUserIds()) && x.getUserIds().contains(userId);
                    } else if (x.getTopicType().equals(MqttTopicTypeEnum.TENANT_USER.getType())) {
                        // TENANT_USER entries are "tenantId/userId" strings, so tenant t1 and user
                        // u1 must appear as "t1/u1". Any other topic type falls through and is
                        // excluded.
                        return CollectionUtils.isNotEmpty(x.getTenantIdUserIds()) && x.getTenantIdUserIds().contains(tenantId + "/" + userId);
                    }
                    return false;
                }).collect(Collectors.toList());
            }
            return userMessageNotifications;
        }
        return new ArrayList<>();
    }

    /**
     * 判断生效失效时间控制
     *
     * @param messageNotification
     */
    private void judeMessageTime(MessageNotification messageNotification) {
        // Both bounds are required. Because only after() is rejected, equal valid and invalid
        // times pass; valid 10:00 with invalid 09:00 is refused.
        if (null == messageNotification.getValidTime()) {
            throw new BusinessException("当前公告未配置生效时间");
        }
        if (null == messageNotification.getInvalidTime()) {
            throw new BusinessException("当前公告未配置失效时间");
        }
        if (messageNotification.getValidTime().after(messageNotification.getInvalidTime())) {
            throw new BusinessException("当前公告配置生效效时间晚于失效时间");
        }
    }

    /**
     * 判断时间范围内是否已存在相同类型的公告
     *
     * @param messageNotification
     */
    private void judeMessageByType(MessageNotification messageNotification) {
        // Only UPGRADE and NOTICE are checked for overlap, and only against records not in status
        // 3 or 4. When editing, the record's own _id is excluded so it does not conflict with
        // itself.
        if (MessageTypeEnum.UPGRADE.getCode().equals(messageNotification.getType())
                || MessageTypeEnum.NOTICE.getCode().equals(messageNotification.getType())) {
            Criteria criteria = Criteria.where("type").is(messageNotification.getType())
                    .and("status").nin(ListUtil.toList(3, 4)); //过滤停用和撤销数据
            if (null != messageNotification.getObjectId()) {
                //编辑时排除自身
                criteria.and("_id").ne(messageNotification.getObjectId());
            }
            //任一时间段重叠条件成立即视为冲突
            Criteria criteriaOne = new Criteria();
            criteriaOne.and("invalidTime").gte(messageNotification.getInvalidTime()).and("validTime").lte(messageNotification.getValidTime());
            Criteria criteriaTwo = new Criteria();
            criteriaTwo.and("invalidTime").lte(messageNotification.getInvalidTime()).and("validTime").gte(messageNotification.getValidTime());
            Criteria criteriaThree = new Criteria();
            criteriaThree.and("invalidTime").gte(messageNotification.getValidTime()).and("validTime").lte(messageNotification.getValidTime());
            Criteria criteriaFour = new Criteria();
            criteriaFour.and("invalidTime").gte(messageNotification.getInvalidTime()).and("validTime").lte(messageNotification.getInvalidTime());

            criteria.orOperator(criteriaOne, criteriaTwo, criteriaThree, criteriaFour);
            // One matching record is enough to reject; the message names the type via
            // MessageTypeEnum.getNameByCode.
            long total = mongoPrimaryRepositoryDecorator.count(new Query(criteria), MessageNotification.class);
            if (total >= 1) {
                throw new BusinessException(String.format("当前时间段内已存在%s，请勿重复添加!", MessageTypeEnum.getNameByCode(messageNotification.getType())));
            }
        }
    }

}
