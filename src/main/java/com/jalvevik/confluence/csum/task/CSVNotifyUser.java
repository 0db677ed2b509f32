/*
 * Emails the initiator of a CSV task a summary built from the stored task entity.
 * sendNotificationEmail loads the entity by id and finds the initiator by the stored name. It
 * continues only when that user has an email address that UserUtil accepts. The task status
 * chooses the error or success template, or skips cancelled tasks entirely. Counts, file name,
 * type, times and the caller's message then fill the template context before NotificationsSender
 * sends the mail.
 */
package com.jalvevik.confluence.csum.task;

import com.atlassian.confluence.mail.notification.NotificationsSender;
import com.atlassian.confluence.mail.notification.listeners.NotificationData;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.jalvevik.confluence.csum.ao.CSUMActiveObjectServiceImpl;
import com.jalvevik.confluence.csum.ao.CSUMTaskEntity;
import com.jalvevik.confluence.csum.util.UserUtil;

import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sends the initiating user an email about the outcome of a CSV processing task.
 */
@Component
public class CSVNotifyUser
{
    private static final Logger LOG = LoggerFactory.getLogger(CSVNotifyUser.class);

    private final CSUMActiveObjectServiceImpl fActiveObjectService;
    private final UserAccessor fUserAccessor;
    private final UserUtil fUserUtil;
    private final NotificationsSender fNotificationsSender;

    @Autowired
    public CSVNotifyUser(final CSUMActiveObjectServiceImpl activeObjectService,
                         final @ComponentImport UserAccessor userAccessor,
                         final UserUtil userUtil,
                         final @ComponentImport NotificationsSender notificationsSender)
    {
        fActiveObjectService = activeObjectService;
        fUserAccessor = userAccessor;
        fUserUtil = userUtil;
        fNotificationsSender = notificationsSender;
    }

    public void sendNotificationEmail(int taskEntityId, Space space, String message)
    {
        CSUMTaskEntity taskEntity = fActiveObjectService.getTaskEntity(taskEntityId);
        // The entity stores the initiator as a user name; if no user has that name, initiatingUser
        // stays null and the else branch logs instead of sending.
        ConfluenceUser initiatingUser = fUserAccessor.getUserByName(taskEntity.getInitiatingUser());

        String userEmail = null;

        if (initiatingUser != null)
        {
            userEmail = initiatingUser.getEmail();
        }

        if (userEmail != null && fUserUtil.isValidEmail(userEmail))
        {
            int successfulTotal = taskEntity.getSuccessfulTotal();
            int unsuccessfulTotal = taskEntity.getUnsuccessfulTotal();
            String fileName = taskEntity.getFilename();
            String status = taskEntity.getStatus();
            String taskType = taskEntity.getTaskType();
            java.sql.Timestamp timeFinished = taskEntity.getFinished();
            java.sql.Timestamp timeSubmitted = taskEntity.getSubmitted();

            NotificationData notificationData = new NotificationData(initiatingUser, false, null);
            // The subject carries the raw status, e.g. "CSUM CSV processing failure".
            notificationData.setSubject("CSUM CSV processing " + status);

            // "requires_attention", "failure" and "rejected" use the error template. "cancelled"
            // returns without mail or log, and every other status, including unknown ones, uses
            // the success template.
            if(status.equals("requires_attention") || status.equals("failure") || status.equals("rejected"))
            {
                notificationData.setTemplateName("csv-error.vm");
            }
            else if(status.equals("cancelled"))
            {
                return; //No email for cancelled tasks
            }
            else
            {
                notificationData.setTemplateName("csv-success.vm");
            }
            // Each value is exposed to the chosen template under its key.
            notificationData.addToContext("initiatingUser", initiatingUser.getName());
            notificationData.addToContext("space", space.getKey());
            notificationData.addToContext("status", status); //Status of the whole task
            notificationData.addToContext("successes", successfulTotal);
            notificationData.addToContext("failures", unsuccessfulTotal);
            notificationData.addToContext("fileName", fileName);
            notificationData.addToContext("taskType", taskType);
            // Both the finished and submitted timestamps must be set on the entity by the time
            // this runs, since each is converted with toLocalDateTime.
            notificationData.addToContext("timeFinished", timeFinished.toLocalDateTime());
            notificationData.addToContext("timeSubmitted", timeSubmitted.toLocalDateTime());
            // Free text from the caller, shown to the template as "info".
            notificationData.addToContext("info", message);

            if(initiatingUser != null && initiatingUser.getName() != null)
            {
                // Sends to the user by name, passing the common context together with the
                // notification data.
                fNotificationsSender.sendNotification(initiatingUser.getName(), notificationData.getCommonContext(), notificationData, null);
            }
            LOG.debug("email sent to " + initiatingUser.getName());
        }
        else
        {
            // Also reached when the user was not found or has no address, in which case the logged
            // value is "null".
            LOG.error("\"" + userEmail + "\" is not a valid email");
        }
    }
}
