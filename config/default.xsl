<?xml version="1.0" encoding="utf-8"?>
<!-- Shows the new items that RssReader.showItemsChanged writes: title, time and text of each. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="utf-8"/>
<xsl:template match="/rss/channel">
<html><head><title><xsl:value-of select="title"/></title></head>
<body style="font-family: sans-serif">
<h2><xsl:value-of select="title"/></h2>
<xsl:for-each select="item">
<div style="margin-bottom: 1em">
<a href="{link}"><b><xsl:value-of select="title"/></b></a>
<div style="color: gray; font-size: small"><xsl:value-of select="pubDate"/></div>
<div><xsl:value-of select="description" disable-output-escaping="yes"/></div>
</div>
</xsl:for-each>
</body></html>
</xsl:template>
</xsl:stylesheet>
