<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in für das offizielle Stylesheet, das nicht zu haben ist.
     KIM-Protokoll als HTML-Seite (EVAClientHelper): jedes Element mit Namen, Attributen und Text, eingerückt.
     Die Quittungs-Stylesheets sind gleich gebaut; xsl:import geht nicht, da sie ohne Basis-URI geladen werden. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:variable name="titel">KIM-Protokoll</xsl:variable>
  <xsl:template match="/">
    <html><head><title><xsl:value-of select="$titel"/></title></head>
      <body><h2><xsl:value-of select="$titel"/></h2><xsl:apply-templates select="*"/></body></html>
  </xsl:template>
  <xsl:template match="*">
    <div style="margin-left: 16px">
      <b><xsl:value-of select="local-name()"/></b>
      <xsl:for-each select="@*"><xsl:value-of select="concat(' ', local-name(), '=', .)"/></xsl:for-each>
      <xsl:for-each select="text()[normalize-space()]"><xsl:value-of select="concat(': ', normalize-space())"/></xsl:for-each>
      <xsl:apply-templates select="*"/>
    </div>
  </xsl:template>
</xsl:stylesheet>
