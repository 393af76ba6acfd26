throw new IllegalStateException('脚本执行失败')
