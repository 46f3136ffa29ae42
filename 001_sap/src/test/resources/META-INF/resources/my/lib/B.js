var B = 'B';
