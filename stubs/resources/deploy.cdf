<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the component deployed with CMI_2_deploy.sir: the server's own implementation of
     its command, the plain adapter that does nothing. -->
<component>
    <implementation command="CUSTOMER.NOTIFY" version="CMD_1_0" class="com.welroro.cil.core.DefaultCommandAdapter"/>
</component>
