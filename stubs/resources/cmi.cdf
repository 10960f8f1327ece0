<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the server component of the customer management system in local mode: the stand-in adapter implements
     each command version of its SOI files. -->
<component>
    <implementation command="CONTRACT.READ" version="CMD_1_0" class="com.welroro.standin.CmiServiceAdapter"/>
    <implementation command="CONTRACT.NEW" version="CMD_3_0" class="com.welroro.standin.CmiServiceAdapter"/>
    <implementation command="CONTRACT.NEW" version="CMD_4_0" class="com.welroro.standin.CmiServiceAdapter"/>
    <implementation command="CONTRACT.WRITE" version="CMD_3_0" class="com.welroro.standin.CmiServiceAdapter"/>
    <implementation command="CONTRACT.WRITE" version="CMD_4_0" class="com.welroro.standin.CmiServiceAdapter"/>
    <implementation command="CONTRACT.CANCEL" version="CMD_1_0" class="com.welroro.standin.CmiServiceAdapter"/>
    <implementation command="CONTRACT.MOVE" version="CMD_1_0" class="com.welroro.standin.CmiServiceAdapter"/>
    <implementation command="CONTRACT.MOVE" version="CMD_2_0" class="com.welroro.standin.CmiServiceAdapter"/>
    <implementation command="CONTRACT_TYPES.READ" version="CMD_1_0" class="com.welroro.standin.CmiServiceAdapter"/>
    <implementation command="CONTRACT_SERVICES.READ" version="CMD_1_0" class="com.welroro.standin.CmiServiceAdapter"/>
    <implementation command="CONTRACT_SERVICE_PARAMETERS.WRITE" version="CMD_1_0" class="com.welroro.standin.CmiServiceAdapter"/>
    <implementation command="SERVICES.READ" version="CMD_1_0" class="com.welroro.standin.CmiServiceAdapter"/>
    <implementation command="BILLING_ACCOUNT_ASSIGNMENT.READ" version="CMD_1_0" class="com.welroro.standin.CmiServiceAdapter"/>
    <implementation command="CURRENCY_ROLES.READ" version="CMD_1_0" class="com.welroro.standin.CmiServiceAdapter"/>
    <implementation command="CUSTOMER.WRITE" version="CMD_1_0" class="com.welroro.standin.CmiServiceAdapter"/>
    <implementation command="PRODUCT.CHANGE" version="CMD_1_0" class="com.welroro.standin.CmiServiceAdapter"/>
    <implementation command="BOOKING_REQUEST.WRITE" version="CMD_1_0" class="com.welroro.standin.CmiServiceAdapter"/>
</component>
