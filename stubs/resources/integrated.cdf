<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the client component of an integrated system: it has nothing to initialize
     in the CIL server, so every integrated command gets the CIL's forward. -->
<component/>
