<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the plug-in SDK's project templates, which can't be had here: writes a small ID header from the Code element's attributes. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="text"/>
<xsl:template match="/Code">// <xsl:value-of select="@long-name"/> by <xsl:value-of select="@author"/>
// <xsl:value-of select="@product-type"/>, <xsl:value-of select="@plugin-type"/>
#define k<xsl:value-of select="@short-name"/>PrefixNumber <xsl:value-of select="@prefix-id"/><xsl:text>&#10;</xsl:text>
</xsl:template>
</xsl:stylesheet>
