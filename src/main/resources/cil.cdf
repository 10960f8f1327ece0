<?xml version="1.0" encoding="UTF-8"?>
<!-- The CIL's component: its command classes, which register themselves, and SESSION.CHANGE. -->
<component>
    <class name="com.welroro.cil.services.ContractNew"/>
    <class name="com.welroro.cil.services.ContractWrite"/>
    <class name="com.welroro.cil.services.ContractCancel"/>
    <class name="com.welroro.cil.services.ContractMove"/>
    <class name="com.welroro.cil.services.BonuspointConversionExecute"/>
    <class name="com.welroro.cil.services.BillingServiceAdapter"/>
    <class name="com.welroro.cil.services.ContextDependentServiceAdapter"/>
    <implementation command="SESSION.CHANGE" version="CMD_1_0" class="com.welroro.cil.core.DefaultCommandAdapter"/>
</component>
