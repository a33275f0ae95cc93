<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the plug-in SDK's project templates, which can't be had here: lists the resolved and escaped paths of the Code element. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="text"/>
<xsl:template match="/Code">source=<xsl:value-of select="@source-dir-absolute"/>
project=<xsl:value-of select="@mac-project-dir-escaped"/><xsl:text>&#10;</xsl:text>
</xsl:template>
</xsl:stylesheet>
