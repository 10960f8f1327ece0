<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the server component of the billing server in local mode: the stand-in adapter implements
     each command version of its SOI files. -->
<component>
    <implementation command="BUSINESS_TRANSACTIONS.SEARCH" version="CMD_1_0" class="com.welroro.standin.BsiServiceAdapter"/>
    <implementation command="BUSINESS_TRANSACTION.READ" version="CMD_1_0" class="com.welroro.standin.BsiServiceAdapter"/>
    <implementation command="BUSINESS_TRANSACTION.WRITE" version="CMD_1_0" class="com.welroro.standin.BsiServiceAdapter"/>
    <implementation command="BONUSPOINT_CONVERSION.EXECUTE" version="cmd_1" class="com.welroro.standin.BsiServiceAdapter"/>
    <implementation command="COLLECTIBLE.WRITE" version="CMD_1_0" class="com.welroro.standin.BsiServiceAdapter"/>
    <implementation command="COLLECTIBLE.DELETE" version="CMD_1_0" class="com.welroro.standin.BsiServiceAdapter"/>
</component>
